/*
 * Shows lettered options for a single-choice question and keeps at most one of them ticked.
 * selectedMap maps each option index to whether it is ticked, and a tap clears all ticks before
 * setting the tapped one, then redraws. The caller reads the choice through getSelectedPosition.
 * It reports results by filling the map from getResultMap, whose true key holds the correct index
 * and whose false key holds a wrong pick; from then on, rows show marks and ignore taps.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.widget.FontTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleSelectAdapter extends BaseAdapter {
	private Context context;
	private List<String> options;
	/**
	 * Seeded with false for every index in the constructor, so lookups by position always unbox a
	 * value.
	 */
	private Map<Integer,Boolean> selectedMap=new HashMap<Integer,Boolean>();
	/**
	 * Inverted map with at most two entries, one per Boolean key, each pointing to an option
	 * index.
	 */
	private Map<Boolean,Integer> resultMap=new HashMap<Boolean,Integer>();

	public SingleSelectAdapter(Context context,List<String> lists) {
		this.context = context;
		this.options = lists;
		for(int i=0;i<options.size();i++){
			selectedMap.put(i, false);
		}
	}
	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Scans the keys for the ticked entry; the tap handler keeps at most one value true, so the
	 * first match is the choice, and -1 means nothing is ticked yet.
	 */
	public int getSelectedPosition(){
		for(Integer key:selectedMap.keySet()){
			if(selectedMap.get(key)){
				return key;
			}
		}
		return -1;
	}
	public Map<Boolean, Integer> getResultMap() {
		return resultMap;
	}
	public final class ViewHolder{
		public ImageView image;
		public FontTextView selectLetter;
		public FontTextView selectContent;
		public ImageView selectImage;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.single_select_item, parent,false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.image);
			holder.selectImage=(ImageView) convertView.findViewById(R.id.select_image);
			holder.selectLetter=(FontTextView) convertView.findViewById(R.id.select);
			holder.selectContent=(FontTextView) convertView.findViewById(R.id.select_content);
			convertView.setTag(holder);
		} 
		else {
			holder=(ViewHolder) convertView.getTag();
		}
		// Index 0 gets the letter A, up to index 7 getting H; other indexes match no case.
		switch (position) {
		case 0:
			holder.selectLetter.setText("A");
			holder.selectContent.setText(options.get(0));
			break;
		case 1:
			holder.selectLetter.setText("B");
			holder.selectContent.setText(options.get(1));
			break;
		case 2:
			holder.selectLetter.setText("C");
			holder.selectContent.setText(options.get(2));
			break;
		case 3:
			holder.selectLetter.setText("D");
			holder.selectContent.setText(options.get(3));
			break;
		case 4:
			holder.selectLetter.setText("E");
			holder.selectContent.setText(options.get(4));
			break;
		case 5:
			holder.selectLetter.setText("F");
			holder.selectContent.setText(options.get(5));
			break;
		case 6:
			holder.selectLetter.setText("G");
			holder.selectContent.setText(options.get(6));
			break;
		case 7:
			holder.selectLetter.setText("H");
			holder.selectContent.setText(options.get(7));
			break;
		}
		if(selectedMap.get(position)){
			holder.selectImage.setImageResource(R.drawable.choose);
		}
		else if(!selectedMap.get(position)){
			holder.selectImage.setImageResource(R.drawable.unchoose);
		}
		// A recycled row may carry the mark of another position, so it is hidden first.
		holder.image.setVisibility(View.GONE);
		// Worked example: a correct index of 2 and a pick of 0, stored as {true:2, false:0}, gives
		// row 2 a correct mark and row 0 a wrong mark; with only the true key present, only the
		// correct row is marked.
		if(resultMap.size()>0){
			if(resultMap.get(true)==position){
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.true_answer);
			}
			// The size check makes sure the false key exists before it is read.
			if(resultMap.size()==2&&resultMap.get(false)==position){
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.false_answer);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// selection is locked once the results are shown
				}
			});
		}
		else{
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Clearing every entry first is what keeps the selection single.
					for(Integer key:selectedMap.keySet()){
						selectedMap.put(key, false);
					}
					selectedMap.put(position, true);
					SingleSelectAdapter.this.notifyDataSetChanged();
				}
			});
		}
		
		return convertView;
	}

}
