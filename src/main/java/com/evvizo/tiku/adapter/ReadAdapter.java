/*
 * Lists the sub-questions of a reading passage as numbered rows and opens the answering screen for
 * the one tapped. Subject texts are copied from the questions once, in the constructor. A tap
 * starts AnswerNextActivity with the tapped question, its 1-based number, the parent name and the
 * shared passage object.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.AnswerNextActivity;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class ReadAdapter extends BaseAdapter{

	private Context context;
	private List<Question> questions;
	/**
	 * Snapshot of each question's subject, taken at construction and indexed like questions.
	 */
	private List<String> subjects=new ArrayList<>();
	private Question readContent;
	private String parentName;
	public ReadAdapter(Context context,List<Question> questions,Question readContent,String parentName){
		this.context = context;
		this.questions = questions;
		this.readContent = readContent;
		this.parentName = parentName;
		for(int i=0;i<questions.size();i++){
			subjects.add(questions.get(i).getSubject());
		}
	}
	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Object getItem(int position) {
		return  questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public final class ViewHolder{
		public FontTextView text;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.read_item, parent, false);
			holder = new ViewHolder();
			holder.text=(FontTextView) convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} 
		else {
			holder=(ViewHolder) convertView.getTag();
		}
		// Each row reads as two tabs, the 1-based number, a dot and the subject; for example,
		// position 0 shows "1. " followed by the first subject.
		holder.text.setText("\t\t"+String.valueOf(position+1)+". "+subjects.get(position));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(context,AnswerNextActivity.class);
				// Question objects travel as Intent extras, so Question must be Serializable or
				// Parcelable.
				intent.putExtra("questions", questions.get(position));
				intent.putExtra("que_num", position+1);
				intent.putExtra("parentname", parentName);
				intent.putExtra("read_content", readContent);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

}
