/*
 * Lists up to eight lettered answer options for a multiple-choice question and tracks which ones
 * the user has ticked. Per-option state lives in two maps keyed by option index: selectedMap holds
 * the user's ticks, and resultMap is filled from outside through its getter. While resultMap is
 * empty, tapping a row flips its tick and redraws the list. Once resultMap has any entry, taps do
 * nothing and each row shows a correct or wrong mark instead.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectAdapter extends BaseAdapter {
	private Context context;
	private List<String> options;
	/**
	 * Has an entry for every option index from the constructor on, so the unboxing lookups in
	 * getView always find a value.
	 */
	private Map<Integer,Boolean> selectedMap=new LinkedHashMap<Integer,Boolean>();
	/**
	 * Keys are option indexes, and a value of true marks a correct answer; the map stays empty
	 * until the caller fills it.
	 */
	private Map<Integer,Boolean> resultMap=new LinkedHashMap<Integer,Boolean>();
	public MultiSelectAdapter(Context context, List<String> options) {
		this.context = context;
		this.options = options;
		resultMap.clear();
		initSelections();
	}
	private void initSelections(){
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
					R.layout.muilt_select_item, parent,false);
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
		// Letters follow position, so index 0 is A and index 7 is H; the switch covers only those
		// eight indexes.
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
		// A recycled row may carry the mark of another position, so it is hidden before this
		// position's mark is set.
		holder.image.setVisibility(View.GONE);
		// Worked example: resultMap {0:true, 2:true} with ticks on 0 and 1 gives row 0 a correct
		// mark, row 1 a wrong mark, and row 2 a correct mark even though row 2 was not ticked.
		if(resultMap.size()>0){
			if(resultMap.get(position)!=null&&resultMap.get(position)){
				holder.image.setVisibility(View.VISIBLE);
				holder.image.setImageResource(R.drawable.true_answer);
			}
			// A ticked option with no entry in resultMap counts as a wrong choice.
			if(selectedMap.get(position)&&resultMap.get(position)==null){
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
					// Flips the tick for this index and rebinds every visible row, so the tick
					// images follow the map.
					selectedMap.put(position, !selectedMap.get(position));
					MultiSelectAdapter.this.notifyDataSetChanged();
				}
			});
		}
		
		return convertView;
	}
	/**
	 * Returns the live map, so callers read the current ticks, and any change they make shows on
	 * the next bind.
	 */
	public Map<Integer,Boolean> getSelectedMap(){
		return selectedMap;
	}
	/**
	 * Returns the live map; putting entries into it switches the list to result display from the
	 * next getView on.
	 */
	public Map<Integer,Boolean> getResultMap(){
		return resultMap;
	}
}
