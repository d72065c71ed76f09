/*
 * Holds two enums: scrolling versus pagination display, and groups versus goods fragment kind.
 */
package com.weltetia.ysandroid.modules.sale.types;

public final class SaleTypes {

    public enum ViewElementsMode {
        SCROLLING,
        PAGINATION
    }

    public enum SaleFragmentType {
        FRAGMENT_GROUPS,
        FRAGMENT_GOODS
    }
}
