/*
 * Plain data holders for JSON exchange. The SimpleSerializeModel, ClientsSerializeModel,
 * GoodsGroupsSerializeModel and ActiveGroupsSerializeModel classes bundle request parameters into
 * final fields, each carrying a validate string. The JSONResponse classes mirror reply shapes
 * through public fields named to match their keys. Response payloads sit in a jsoniter Any or a
 * typed list under Data, with an Error string and row-version counters beside them.
 */
package com.weltetia.ysandroid.types;

import com.jsoniter.any.Any;

import java.util.ArrayList;
import java.util.List;

public class JSONModelBindings {
    /**
     * Request carrying only the validate string.
     */
    public static class SimpleSerializeModel {
        final String validate;

        public SimpleSerializeModel(String validate) {
            this.validate = validate;
        }
    }

    /**
     * Request that sends the last row version already held and a lookFor string alongside
     * validate.
     */
    public static class ClientsSerializeModel {
        final int lastRowVersion;
        final String lookFor;
        final String validate;

        public ClientsSerializeModel(int lastRowVersion, String lookFor, String validate) {
            this.lastRowVersion = lastRowVersion;
            this.lookFor = lookFor;
            this.validate = validate;
        }
    }

    /**
     * Request bundling group ids, three separate row versions (groups, stocks, pictures), image
     * dimensions, sub_id and a quantity flag.
     */
    public static class GoodsGroupsSerializeModel {
        final ArrayList<Integer> groupsId;
        final int groupsLastRowVersion;
        final int stocksLastRowVersion;
        final int picsLastRowVersion;
        final int image_height;
        final int image_width;
        final int sub_id;
        final String validate;
        final boolean showQuantity;

        public GoodsGroupsSerializeModel(ArrayList<Integer> groupsId, int groupsLastRowVersion, int stocksLastRowVersion, int picsLastRowVersion, int image_height, int image_width, int sub_id, String validate, boolean showQuantity) {
            this.groupsId = groupsId;
            this.groupsLastRowVersion = groupsLastRowVersion;
            this.stocksLastRowVersion = stocksLastRowVersion;
            this.picsLastRowVersion = picsLastRowVersion;
            this.image_height = image_height;
            this.image_width = image_width;
            this.sub_id = sub_id;
            this.validate = validate;
            this.showQuantity = showQuantity;
        }
    }

    public static class ActiveGroupsSerializeModel {
        final ArrayList<Integer> items;
        final String validate;

        public ActiveGroupsSerializeModel(ArrayList<Integer> items, String validate) {
            this.items = items;
            this.validate = validate;
        }
    }

    /**
     * Public field name Data is capitalised to match the reply key it binds to.
     */
    public static class JSONResponseTypeList<E> {
        public List<E> Data;
    }

    /**
     * Any holds the Data payload as a jsoniter value, so subclasses add only the sibling fields.
     */
    public static class JSONResponseTypeAny {
        public Any Data;
    }

    /**
     * LastRowVersion returns the counter a later ClientsSerializeModel can send back as
     * lastRowVersion.
     */
    public static class JSONResponseClientsAny extends JSONResponseTypeAny {
        public String Error;
        public int LastRowVersion;
    }

    public static class JSONResponseClientsAvailabilityList extends JSONResponseTypeList<Integer> {
        public String Error;
    }

    /**
     * Carries three separate row versions that line up with the three counters in
     * GoodsGroupsSerializeModel.
     */
    public static class JSONResponseStocksGroupsAny extends JSONResponseTypeAny  {
        public String Error;
        public int GroupsLastRowVersion;
        public int PicsLastRowVersion;
        public int StocksLastRowVersion;
    }



}
