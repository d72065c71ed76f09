package com.weltetia.ysandroid.adapters.options;

import com.weltetia.ysandroid.settings.module.common.ModuleSettings;

/**
 * One row of OptionsAdapter: the texts shown and the settings screen it opens.
 */
public class OptionsAdapterRow
{
    private final String title;
    private final String description;
    private final ModuleSettings setting;

    public OptionsAdapterRow(String title, String description, ModuleSettings setting)
    {
        this.title = title;
        this.description = description;
        this.setting = setting;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public ModuleSettings getSetting()
    {
        return setting;
    }
}
