/*
 * Exposes a JSONArray as adapter data: count and item lookup read the array directly, and
 * appendItems grows it in place and then notifies observers. Item ids are the positions.
 */
package com.torledex.shuv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;

public class JsonArrayAdapter extends BaseAdapter {

    private JSONArray items;

    public JsonArrayAdapter(JSONArray items) {
        this.items = items;
    }
    
    @Override
    public int getCount() {
        // A null array counts as empty instead of throwing.
        return items != null ? items.length() : 0;
    }

    @Override
    public Object getItem(int position) {
    	// Positions outside 0..length-1 throw; a JSON read that fails within range returns null.
    	if (position < 0 || position > items.length()-1)
    		throw new ArrayIndexOutOfBoundsException(position);
    	Object result = null;
    	try {
    		result = items.get(position);
    	} catch (Exception e) {    		
    	}    	
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {        
        return null;
    }

    public void appendItems(JSONArray newItems) {
        for(int i = 0; i < newItems.length(); ++i) {
            try {
				// Wraps any JSON error in a RuntimeException, so a failed append stops partway
				// with earlier items already added.
				items.put(newItems.get(i));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        }
        notifyDataSetChanged();
    }
  }
