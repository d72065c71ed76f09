/*
 * Fetches companies and their cash desks on a background thread and turns the server's JSON reply
 * into a list of SubsAndKasa objects, each holding its kasadescr_info entries. onPreExecute runs
 * the optional PreAction first. doInBackground asks MethodProxy for the raw text, checks
 * error_info, then parses the nested arrays. onPostExecute calls PostAction or ErrorAction
 * depending on whether error was filled in. The error field is how the background step reports a
 * failure to the UI step.
 */
package com.weltetia.ysandroid.global_threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.SubsAndKasa;
import com.weltetia.ysandroid.kasadescr_info;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubsKasaThread extends AsyncTask<Void, Void, ArrayList<SubsAndKasa>> {
    private final Context context;
    private final IPrePosActions<ArrayList<SubsAndKasa>> pre_pos_actions;
    /**
     * Empty means success. doInBackground writes a message here on any failure, and onPostExecute
     * reads it to choose between PostAction and ErrorAction.
     */
    private String error;

    public SubsKasaThread(Context context, IPrePosActions<ArrayList<SubsAndKasa>> pre_pos_actions){
        this.context=context;
        this.pre_pos_actions=pre_pos_actions;
        this.error="";
    }

    @Override
    protected void onPreExecute() {
        if(pre_pos_actions!=null)
            pre_pos_actions.PreAction();
    }

    @Override
    protected ArrayList<SubsAndKasa> doInBackground(Void... voids) {
        ArrayList<SubsAndKasa> subs_and_kasa_list=new ArrayList<>();
        try {
            String result=MethodProxy.GetProxy().getSubsAndKasa();
            JSONObject jsonObject = new JSONObject(result);

            JSONObject error_info_json_object = jsonObject.getJSONObject("error_info");

            // A non-empty error_text from the server stops parsing. The throw lands in the catch
            // below, which writes the same text into error again, so the list comes back empty.
            if (!error_info_json_object.getString("error_text").isEmpty()) {
                error = error_info_json_object.getString("error_text");
                throw new Exception(error_info_json_object.getString("error_text"));
            }
            // The data field is read as text and then parsed again as a JSON array.
            JSONArray data = new JSONArray(jsonObject.getString("data"));

            int sub_id=-1,sub_fa=-1,sub_rf=-1;
            String sub_name="";

            for (int i = 0; i < data.length(); i++) {

                JSONObject object_j = data.getJSONObject(i);

                sub_id=object_j.getInt("sub_id");
                sub_fa=object_j.getInt("sub_fa");
                sub_rf=object_j.getInt("sub_rf");
                sub_name=object_j.getString("sub_name");

                SubsAndKasa sub=new SubsAndKasa(sub_id,sub_fa,sub_rf,sub_name);

                ArrayList<kasadescr_info> kasadescr_info=new ArrayList<>();
                // Every data entry must carry a kasadescr_info array. A missing key throws, so the
                // whole call is reported through ErrorAction even though some entries were already
                // added.
                JSONArray Kasa = object_j.getJSONArray("kasadescr_info");

                int stk_idnumb =-1;
                int kasa_id=-1;
                String kasa_name="";

                for(int k = 0; k < Kasa.length(); k++){
                    JSONObject kasa_object = Kasa.getJSONObject(k);

                    kasa_id=kasa_object.getInt("kasa_id");
                    stk_idnumb=kasa_object.getInt("stk_idnumb");
                    kasa_name=kasa_object.getString("kasa_name");

                    kasadescr_info kasa_descr= new kasadescr_info(kasa_id,stk_idnumb,kasa_name);

                    kasadescr_info.add(kasa_descr);
                }

                sub.setKasadescr_info(kasadescr_info);

                subs_and_kasa_list.add(sub);
            }


        }catch (Exception ex){
            ex.printStackTrace();
            // Uses toString when there is no message, so error is never left empty after a
            // failure. For example, a NullPointerException without a message gives its class name.
            error=ex.getMessage()!=null ? ex.getMessage() : ex.toString();
        }

        return subs_and_kasa_list;
    }

    @Override
    protected void onPostExecute(ArrayList<SubsAndKasa> result) {
        if(error.isEmpty())
            pre_pos_actions.PostAction(result);
        else
            pre_pos_actions.ErrorAction(error);
    }
}
