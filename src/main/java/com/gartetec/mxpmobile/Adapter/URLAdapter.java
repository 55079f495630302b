/*
 * Shows each URLInformation entry as a two-line list row with the name above and the URL below,
 * reusing recycled rows through a holder kept in the row's tag.
 */
package com.gartetec.mxpmobile.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gartetec.mxpmobile.Activity.MainActivity;
import com.gartetec.mxpmobile.R;

import java.util.List;

public class URLAdapter extends ArrayAdapter<MainActivity.URLInformation> {

  private Context mContext;
  private List<MainActivity.URLInformation> mObjects;

  public URLAdapter(Context context, List<MainActivity.URLInformation> objects) {
    super(context, android.R.layout.simple_list_item_2, objects);
    mContext = context;
    mObjects = objects;
  }

  /**
   * A recycled row reuses the TextViews cached in its tag, so findViewById runs only once for each
   * inflated row.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
      holder.nameLabel = (TextView) convertView.findViewById(android.R.id.text1);
      holder.urlLabel = (TextView) convertView.findViewById(android.R.id.text2);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // The background is set on every call, recycled rows included, so each row shows the
    // list_item_selection drawable.
    convertView.setBackground(mContext.getDrawable(R.drawable.list_item_selection));
    holder.nameLabel.setText(mObjects.get(position).Name);
    holder.urlLabel.setText(mObjects.get(position).URL);
    return convertView;
  }

  private class ViewHolder {
    TextView nameLabel;
    TextView urlLabel;
  }
}
