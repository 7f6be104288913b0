/*
 * Lists questions from a saved set with a per-row detail chosen by mode, and opens a question when
 * its row is tapped. Modes 1 and 2 show the analysis and also offer delete on long press, against
 * the collect and errorsubj tables respectively. Mode 3 shows the accuracy as a percentage, and
 * mode 4 shows the collect count. getView inflates or reuses a row and bindView fills it; the
 * click handlers reach back into the same question list, so a delete both removes the database row
 * and shrinks the list the caller passed in.
 */
package com.evvizo.tiku.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;

import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.TopAnswerActivity;
import com.evvizo.tiku.database.QuestionDatabaseHelper;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.widget.FontTextView;

import java.text.DecimalFormat;
import java.util.List;

public class WrongQuestionAdapter extends BaseAdapter{
	private Context context;
	private List<Question> questions;
	private QuestionDatabaseHelper recorder;
	/**
	 * Chooses both the text bindView shows and whether a long press deletes; only values 1 to 4
	 * are handled.
	 */
	private int mode;
	/**
	 * Set by the long-press handler just before the dialog opens, and read by the delete button to
	 * pick the table.
	 */
	private String table="";
	private AlertDialog dialog;
	private Window window;
	public WrongQuestionAdapter(Context context,List<Question> questions,int mode){
		this.context = context;
		this.questions = questions;
		this.mode=mode;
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
		public FontTextView type;
		public FontTextView content;
		public FontTextView num;
		public FontTextView right;
		public FontTextView detail;
		public FontTextView footer;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cuoti_list_item, parent, false);
			holder = new ViewHolder();
			holder.content=(FontTextView) convertView.findViewById(R.id.content);
			holder.num=(FontTextView) convertView.findViewById(R.id.num);
			holder.right=(FontTextView) convertView.findViewById(R.id.right);
			holder.type=(FontTextView) convertView.findViewById(R.id.type);
			convertView.setTag(holder);
		} 
		else {
			holder=(ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap opens TopAnswerActivity with the question and its 1-based number.
				Intent intent=new Intent(context,TopAnswerActivity.class);
				intent.putExtra("questions", questions.get(position));
				intent.putExtra("que_num", position+1);
				context.startActivity(intent);		
			}
		});
		if(mode==1||mode==2){
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					switch (mode) {
					case 1:
						table="collect";
						break;
					case 2:
						table="errorsubj";
						break;
					}
					Activity activity=(Activity) context;
					AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					builder.setTitle("是否删除该题目");
					// The positive slot carries the cancel label and does nothing, while the
					// negative slot carries the ok label and performs the delete.
					builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A helper is built for each delete, using the table chosen above; the
							// row is matched by the question identifier, passed as a string.
							recorder=new QuestionDatabaseHelper(context, table);
							recorder.deleteById(String.valueOf(questions.get(position).getIdentifier()));
							// Removing from the list the caller passed in keeps the adapter and
							// the caller's list in step with the deleted row.
							questions.remove(position);
							notifyDataSetChanged();
						}
					});
					builder.create().show();
					return true;
				}
			});
		}
		return convertView;
	}
	private void bindView(ViewHolder holder,int position){
		String type="";
		switch (mode) {
		case 1:
			holder.right.setText("解析:");
			holder.content.setText(questions.get(position).getSubject());
			holder.num.setText(questions.get(position).getAnalysis());
			break;
		case 2:
			holder.right.setText("解析:");
			holder.content.setText(questions.get(position).getSubject());
			holder.num.setText(questions.get(position).getAnalysis());
			break;
		case 3:
			holder.right.setText("正确率:");
			holder.content.setText(questions.get(position).getSubject());
			// For example, an accuracy of 0.8567 formats as "85.67%".
			DecimalFormat    df   = new DecimalFormat("0.00%");
			String rate=df.format(questions.get(position).getAccuracy());
			holder.num.setText(rate);
			break;
		case 4:
			holder.right.setText("收藏人数:");
			holder.content.setText(questions.get(position).getSubject());
			holder.num.setText(questions.get(position).getCollect());
			break;
		}
		// Type codes "1" to "5" map to single choice, multiple choice, fill-in, short answer and
		// reading; any other code leaves the label empty.
		switch (questions.get(position).getType()) {
		case "1":
			type="单选题";
			break;
		case "2":
			type="多选题";
			break;
		case "3":
			type="填空题";
			break;
		case "4":
			type="简答题";
			break;
		case "5":
			type="阅读题";
			break;
		}
		// For example, position 2 with type "2" reads "3.多选题".
		holder.type.setText(String.valueOf(position+1)+"."+type);
	}
	
}
