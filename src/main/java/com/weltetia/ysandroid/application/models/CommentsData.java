/*
 * Serializable comment entry read from JSON, with a quantity, price, owning sellbuy id, personal
 * flag, comment type and a UI selection flag.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsData implements Serializable {
    private Long id;
    private String comment;
    private boolean selected;
    private Integer quantity;
    private double price;
    private Long sellbuy_id;
    private Integer is_personal;
    private Integer comment_type;

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the comment text, so two entries with different ids but
        // the same text count as equal and merge in a HashSet or as map keys.
        if(!(o instanceof CommentsData))
            return false;

        CommentsData cd = (CommentsData)o;

        return comment.equals(cd.comment);
    }

    @Override
    public int hashCode() {
        return comment.hashCode();
    }

    public CommentsData(JSONObject obj) {
        // Defaults cover every field except comment_type, so quantity starts at 1 and the others
        // start at zero, empty or false.
        id = 0L;
        comment = "";
        selected = false;
        quantity = 1;
        price = 0;
        sellbuy_id = 0L;
        is_personal = 0;

        if(obj == null)
            return;

        // id and name are required; if either is missing, fields already read keep their values
        // and the rest keep the defaults. The other keys are read only when present.
        try {
            id = obj.getLong("id");
            comment = MethodProxy.checkStringGlobal(obj.getString("name"));

            // Without this key comment_type stays null, and getCommentType unboxes it, so that
            // getter needs the key to have been present.
            if (obj.has("comment_type"))
                comment_type = obj.getInt("comment_type");

            if (obj.has("sellbuy_id"))
                sellbuy_id = obj.getLong("sellbuy_id");

            if (obj.has("quantity"))
                quantity = obj.getInt("quantity");

            if (obj.has("price"))
                price = obj.getDouble("price");

            if (obj.has("is_personal"))
                is_personal = obj.getInt("is_personal");

            selected = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Long getId() {
        return id;
    }

    /**
     * The primitive price is boxed to a Double on return.
     */
    public Double getPrice() {
        return price;
    }

    public Long getSellbuy_id() {
        return sellbuy_id;
    }

    public String getComment() {
        return comment;
    }

    public Integer getIs_personal() {
        return is_personal;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getCommentType() {
        return comment_type;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
