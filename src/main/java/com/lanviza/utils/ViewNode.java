/*
 * Holds one view's description as JSON: name, screen position, size, visibility, state flags, text
 * and a children array. Each setter writes a fixed key and only logs a JSONException, so a failed
 * write leaves the node without that key. isVisible and fitsInside read those keys back to decide
 * whether ViewUtils keeps the node. They treat a missing key or a read error as visible or
 * fitting.
 */
package com.lanviza.utils;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode extends JSONObject {
    private static final String TEXT = "text";
    private static final String CHILDREN = "children";
    private static final String NAME = "name";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String VISIBILITY = "visibility";
    private static final String IS_ENABLED = "enabled";
    private static final String IS_FOCUSABLE = "focusable";
    private static final String ALPHA = "alpha";
    private static final String ID = "id";
    private static final String CONTENT_DESCRIPTION = "contentDescription";

    public ViewNode() {
        try {
            // Created up front so addChild can always find the array with getJSONArray.
            this.put(CHILDREN, new JSONArray());
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }

    }

    /**
     * Built for each node. Only the three visibility constants map to names; any other value maps
     * to null, and org.json's put with a null value removes the key.
     */
    HashMap<Integer, String> visibilityToString = new HashMap<Integer, String>() {
        {
            put(View.VISIBLE, "VISIBLE");
            put(View.GONE, "GONE");
            put(View.INVISIBLE, "INVISIBLE");
        }
    };

    public void setName(String name) {
        try {
            this.put(NAME, name);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setX(int x){
        try {
            this.put(X, x);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setY(int y){
        try {
            this.put(Y, y);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setWidth(int width){
        try {
            this.put(WIDTH, width);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setHeight(int height){
        try {
            this.put(HEIGHT, height);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setVisibility(int visibility){
        try {
            this.put(VISIBILITY, visibilityToString.get(visibility));
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public boolean isVisible() {
        try {
            // getString throws when the key is absent, which the catch turns into true. The "app"
            // root node, which never sets visibility, therefore counts as visible.
            String viewVisibility = this.getString(VISIBILITY);

            if (viewVisibility != null) {
                return viewVisibility.equalsIgnoreCase(visibilityToString.get(View.VISIBLE));
            }
            else
            {
                return false;
            }
        } catch (JSONException e) {
            return true;
        }
    }

    public boolean fitsInside(Rect rect) {
        try {
            // Do not create rectangle if missing coordinate parameters
            if (!this.has(X) || !this.has(Y) || !this.has(WIDTH) || !this.has(HEIGHT)) {
                return true;
            }

            int x = this.getInt(X);
            int y = this.getInt(Y);
            int height = this.getInt(HEIGHT);
            int width = this.getInt(WIDTH);

            // Construct view rectangle
            Rect viewRect = new Rect(x, y, x + width, y + height);
            boolean contains = rect.contains(viewRect);
            boolean intersects = Rect.intersects(rect, viewRect);
            boolean containsOther = viewRect.contains(rect);

            // Despite the name, any overlap with rect counts, not only full containment.
            return contains || intersects || containsOther;
        } catch (JSONException e) {
            return true;
        }
    }

    public void setText(String text) {
        try {
            this.put(TEXT, text);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void addChild(JSONObject child) {
        JSONArray children = null;
        try {
            // getJSONArray throws if the children key is missing or not an array, and the child is
            // then dropped after logging. Putting the same array back leaves the key unchanged.
            children = this.getJSONArray(CHILDREN);
            children.put(child);
            this.put(CHILDREN, children);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setContentDescription(String contentDescription) {
        try {
            this.put(CONTENT_DESCRIPTION, contentDescription);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setId(int id) {
        try {
            this.put(ID, id);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setAlpha(float alpha) {
        try {
            this.put(ALPHA, alpha);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setIsFocusable(boolean focusable) {
        try {
            this.put(IS_FOCUSABLE, focusable);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }

    public void setIsEnabled(boolean enabled) {
        try {
            this.put(IS_ENABLED, enabled);
        }
        catch (JSONException e) {
            Log.d(Config.TAG, "ViewNode error", e);
        }
    }
}
