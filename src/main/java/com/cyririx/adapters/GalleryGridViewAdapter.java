/*
 * Grid adapter that shows numbered thumbnail drawables. The constructor uses reflection over
 * R.drawable to collect drawables whose names start with "skin", then looks up thumb1, thumb2 and
 * so on up to that count. The grid therefore has as many cells as there are skin drawables, and
 * each cell shows a thumb image.
 */
package com.cyririx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyririx.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class GalleryGridViewAdapter extends BaseAdapter {
	private Context context;
    /**
     * Resource ids for thumb1 to thumbN, in position order. getIdentifier returns 0 for a name
     * that does not exist, which leaves that cell without an image.
     */
    private Integer[] skinsIds = {};

    
    public ArrayList<Integer> resources;
    public ArrayList<String> names;
    
    public GalleryGridViewAdapter(Context c)
    {
        context = c;
        listRaw("skin");
        
        // listRaw must have run first, because the array length comes from resources.size().
        skinsIds = new Integer[resources.size()];
        for (int i = 0; i<skinsIds.length; i++)
        {
        	// Position i maps to the drawable "thumb" + (i + 1), so position 0 shows thumb1.
        	skinsIds[i] = c.getResources().getIdentifier("thumb" + (String.valueOf(i+1)), "drawable", c.getPackageName());
        }
    }
    
    
    /**
     * Replaces resources and names with new lists on every call. Both lists stay parallel: entry k
     * of names is the field name for id k of resources. Their order follows getFields(), which
     * does not promise any sorting.
     */
    public void listRaw(String prefix)
    {
      Field[] fields = R.drawable.class.getFields();
      resources = new ArrayList<Integer>();
      names = new ArrayList<String>();
      for(Field f:fields )
                if(f.getName().startsWith(prefix))
                {
                    int resImg = context.getResources().getIdentifier(f.getName(), "drawable", context.getPackageName());
                    names.add(f.getName());
                    resources.add(resImg);
                }
    }

	@Override
	public int getCount() {
		return skinsIds.length;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
            imageView = new ImageView(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The root of the grid_item layout is cast to ImageView, so that layout needs an
            // ImageView as its root.
            imageView = (ImageView) inflater.inflate(R.layout.grid_item, null,
                    true);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    (int) context.getResources().getDimension(
                            R.dimen.gridItemSize), (int) context
                            .getResources()
                            .getDimension(R.dimen.gridItemSize)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(skinsIds[position]);
        } else {
            // A recycled cell already has its size and scale type set, so only the image is
            // changed.
            imageView = (ImageView) convertView;
            imageView.setImageResource(skinsIds[position]);
        }
        return imageView;
	}

}
