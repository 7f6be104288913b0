/*
 * Shows a feed of News items in four row layouts chosen from each item's type string, with
 * thumbnails sized from the screen width and loaded through the shared Volley ImageLoader.
 * getItemViewType maps the type; getView inflates and sizes a layout once per new row and caches
 * its views in the matching holder class, then binds the title, a byline and the images on every
 * call. Items are added only through addNews. A tap copies the item's content into the static
 * Constant.contens and opens ZiXunInforActivity with no extras.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.ZiXunInforActivity;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.News;
import com.evvizo.tiku.until.DateUtil;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.VolleyUility;
import com.evvizo.tiku.widget.FontHTTextView;
import com.evvizo.tiku.widget.FontTextView;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Scratch values shared by all four layouts, overwritten on each inflation and read only right
     * after they are computed.
     */
    private int thumbWidth;
    private int thumbHeight;
    private List<News> newsList;
    /**
     * View-type ids; they must stay within 0 to 3 to match getViewTypeCount.
     */
    final int TYPE_SINGLE_IMAGE = 0;
    final int TYPE_LEFT_IMAGE = 1;
    final int TYPE_THREE_IMAGE = 2;
    final int TYPE_BIG_IMAGE = 3;

    public NewsAdapter(Context context) {
        newsList = new ArrayList<>();
        this.context = context;
        imageLoader = TiKu.getInstance().getImageLoader();
    }

    /**
     * Appends the given items after the existing ones, so earlier pages stay, then redraws.
     */
    public void addNews(List<News> newsList){
        this.newsList.addAll(newsList);
        notifyDataSetChanged();
    }

    /**
     * Empties the list in place; no notifyDataSetChanged is issued here, unlike addNews.
     */
    public void clear(){
        newsList.clear();
    }

    @Override
    public int getCount() {
        return newsList == null ? 0 : newsList.size();
    }

    @Override
    public Object getItem(int i) {
        return newsList == null ? null : newsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return newsList == null ? 0 : i;
    }

    /**
     * Type "2" gives the single-image row, "3" the left-image row, "4" the three-image row, and
     * any other value the big-image row. A null type string throws here, because equals is called
     * on it.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        String typeStr = newsList.get(position).getType();
        if(typeStr.equals("2")){
            type = TYPE_SINGLE_IMAGE;
        }else if(typeStr.equals("3")){
            type = TYPE_LEFT_IMAGE;
        }else if(typeStr.equals("4")){
            type = TYPE_THREE_IMAGE;
        }else{
            type = TYPE_BIG_IMAGE;
        }
         return type;
    }

    /**
     * Must match the number of distinct ids returned above, since the list keeps one recycle pool
     * per type.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        NewsSingleImageHolder singleImageHolder = null;
        NewsLeftImageHolder leftImageHolder = null;
        NewsThreeImageHolder threeImageHolder = null;
        NewsBigImageHolder bigImageHolder = null;

        // The list hands back only a convertView of the same type, so the tag read below always
        // matches the holder class chosen by this type.
        int type = getItemViewType(position);

        if (convertView ==null){
            switch (type) {
                case TYPE_SINGLE_IMAGE:
                    convertView = LayoutInflater.from(context).inflate(R.layout.zixun_item2,
                            viewGroup, false);
                    singleImageHolder = new NewsSingleImageHolder();
                    singleImageHolder.title = (FontHTTextView) convertView.findViewById(R.id.text);
                    singleImageHolder.detail = (FontTextView) convertView.findViewById(R.id.detail);
                    singleImageHolder.image =
                            (ImageView) convertView.findViewById(R.id.image);
                    singleImageHolder.container = (RelativeLayout) convertView.findViewById(R
                                    .id.relativeLayout);
                    // The thumbnail takes a third of the screen width less 20, with a 20:13
                    // aspect. For a width of 1080: (1080-20)/3 = 353 wide and 353*13/20 = 229 high
                    // in integer math, and the title and detail each get 1080-40-353 = 687.
                    thumbWidth = (TikuUtil.getScreenWidth(context) - 20) / 3;
                    thumbHeight = thumbWidth * 13 / 20;
                    setViewSize(singleImageHolder.image,thumbWidth,thumbHeight);
                    setViewWidth(singleImageHolder.title, TikuUtil.getScreenWidth(context) - 40 -
                            thumbWidth);
                    setViewWidth(singleImageHolder.detail, TikuUtil
                            .getScreenWidth(context) - 40 - thumbWidth);
                    convertView.setTag(singleImageHolder);
                    break;
                case TYPE_LEFT_IMAGE:
                    convertView = LayoutInflater.from(context).inflate(R.layout.zixun_item,
                            viewGroup, false);
                    leftImageHolder = new NewsLeftImageHolder();
                    leftImageHolder.title = (FontHTTextView) convertView.findViewById(R.id.text);
                    leftImageHolder.image =
                            (ImageView) convertView.findViewById(R.id.image);
                    leftImageHolder.detail = (FontTextView) convertView.findViewById(R.id.detail);
                    leftImageHolder.container = (RelativeLayout) convertView.findViewById(R
                            .id.relativeLayout);
                    // Same sizing as the single-image layout; only the layout resource differs.
                    thumbWidth = (TikuUtil.getScreenWidth(context) - 20) / 3;
                    thumbHeight = thumbWidth * 13 / 20;
                    setViewSize(leftImageHolder.image,thumbWidth,thumbHeight);
                    setViewWidth(leftImageHolder.title, TikuUtil.getScreenWidth(context) - 40 -
                            thumbWidth);
                    setViewWidth(leftImageHolder.detail, TikuUtil
                            .getScreenWidth(context) - 40 - thumbWidth);
                    convertView.setTag(leftImageHolder);
                    break;
                case TYPE_THREE_IMAGE:
                    convertView = LayoutInflater.from(context).inflate(R.layout.zixun_item3,
                            viewGroup, false);
                    threeImageHolder = new NewsThreeImageHolder();
                    threeImageHolder.title = (FontHTTextView) convertView.findViewById(R.id.text);
                    threeImageHolder.image1 =
                            (ImageView) convertView.findViewById(R.id.img1);
                    threeImageHolder.image2 =
                            (ImageView) convertView.findViewById(R.id.img2);
                    threeImageHolder.image3 =
                            (ImageView) convertView.findViewById(R.id.img3);
                    // Three thumbnails share the width after 40 is taken off: for 1080,
                    // (1080-40)/3 = 346 wide and 346*13/20 = 224 high.
                    thumbWidth = (TikuUtil.getScreenWidth(context) - 20 - 20) / 3;
                    thumbHeight = thumbWidth * 13 / 20;
                    setViewSize(threeImageHolder.image1,thumbWidth,thumbHeight);
                    setViewSize(threeImageHolder.image2,thumbWidth,thumbHeight);
                    setViewSize(threeImageHolder.image3,thumbWidth,thumbHeight);
                    threeImageHolder.detail = (FontTextView) convertView.findViewById(R.id.detail);
                    convertView.setTag(threeImageHolder);
                    break;
                case TYPE_BIG_IMAGE:
                    convertView = LayoutInflater.from(context).inflate(R.layout.zixun_item4,
                            viewGroup, false);
                    bigImageHolder = new NewsBigImageHolder();
                    bigImageHolder.title = (FontHTTextView) convertView.findViewById(R.id.text);
                    bigImageHolder.image =
                            (ImageView) convertView.findViewById(R.id.image);
                    // One full-width image with a 25:13 aspect: for 1080, 1040 wide and 1040*13/25
                    // = 540 high.
                    thumbWidth = (TikuUtil.getScreenWidth(context) - 20 - 20);
                    thumbHeight = thumbWidth * 13 / 25;
                    setViewSize(bigImageHolder.image,thumbWidth,thumbHeight);
                    bigImageHolder.detail = (FontTextView) convertView.findViewById(R.id.detail);
                    convertView.setTag(bigImageHolder);
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                case TYPE_SINGLE_IMAGE:
                    singleImageHolder = (NewsSingleImageHolder)convertView.getTag();
                    break;
                case TYPE_LEFT_IMAGE:
                    leftImageHolder = (NewsLeftImageHolder)convertView.getTag();
                    break;
                case TYPE_THREE_IMAGE:
                    threeImageHolder = (NewsThreeImageHolder) convertView.getTag();
                    break;
                case TYPE_BIG_IMAGE:
                    bigImageHolder = (NewsBigImageHolder) convertView.getTag();
                	break;
                default:
                    break;
            }
        }

        // Binding runs for new and recycled rows alike; only the holder matching this type is
        // non-null at this point.
        switch (type) {
            case TYPE_SINGLE_IMAGE:
                singleImageHolder.title.setText(newsList.get(position).getTitle());
                // The byline is the author, a tab, the view count with its suffix, a tab and the
                // formatted date; the author and first tab are dropped when the author is the
                // empty string, and getAuthor must not return null.
                if(!newsList.get(position).getAuthor().equals("")){
                    singleImageHolder.detail.setText(newsList.get(position).getAuthor
                            ()+"\t"+newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                            .formatDate(newsList.get(position).getDate()));
                }else{
                    singleImageHolder.detail.setText(newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                            .formatDate(newsList.get(position).getDate()));
                }
                // Only the first picture is shown. Its URL is set as the image's tag before the
                // request, paired with the tag-based listener from VolleyUility; an empty picture
                // list skips loading.
                if(!newsList.get(position).getPic().isEmpty()){
                    singleImageHolder.image.setTag(newsList.get(position).getPic().get(0));
                    imageLoader.get(newsList.get(position).getPic().get(0),
                            VolleyUility.getTagImageListener(singleImageHolder.image));
                }

                break;
            case TYPE_LEFT_IMAGE:
                // Binding matches the single-image case, with the same byline rule.
                leftImageHolder.title.setText(newsList.get(position).getTitle());
                if(!newsList.get(position).getAuthor().equals("")){
                    leftImageHolder.detail.setText(newsList.get(position).getAuthor
                            ()+"\t"+newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                            .formatDate(newsList.get(position).getDate()));
                }else{
                    leftImageHolder.detail.setText(newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                            .formatDate(newsList.get(position).getDate()));
                }
                if(!newsList.get(position).getPic().isEmpty()){
                    leftImageHolder.image.setTag(newsList.get(position).getPic().get(0));
                    imageLoader.get(newsList.get(position).getPic().get(0),
                            VolleyUility.getTagImageListener(leftImageHolder.image));
                }

                break;
            case TYPE_THREE_IMAGE:
                threeImageHolder.title.setText(newsList.get(position).getTitle());
                if(!newsList.get(position).getAuthor().equals("")){
                    threeImageHolder.detail.setText(newsList.get(position).getAuthor
                        ()+"\t"+newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                        .formatDate(newsList.get(position).getDate()));
                }else{
                    threeImageHolder.detail.setText(newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                        .formatDate(newsList.get(position).getDate()));
                }
                // Once the picture list is non-empty, entries 0, 1 and 2 are all read, so this
                // type needs at least three URLs.
                if(!newsList.get(position).getPic().isEmpty()) {
                    threeImageHolder.image1.setTag(newsList.get(position).getPic().get(0));
                    imageLoader.get(newsList.get(position).getPic().get(0),
                            VolleyUility.getTagImageListener(threeImageHolder.image1));
                    threeImageHolder.image2.setTag(newsList.get(position).getPic().get(1));
                    imageLoader.get(newsList.get(position).getPic().get(1),
                            VolleyUility.getTagImageListener(threeImageHolder.image2));
                    threeImageHolder.image3.setTag(newsList.get(position).getPic().get(2));
                    imageLoader.get(newsList.get(position).getPic().get(2),
                            VolleyUility.getTagImageListener(threeImageHolder.image3));
                }
                break;
            case TYPE_BIG_IMAGE:
                bigImageHolder.title.setText(newsList.get(position).getTitle());
                if(!newsList.get(position).getAuthor().equals("")){
                    bigImageHolder.detail.setText(newsList.get(position).getAuthor
                            ()+"\t"+newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                            .formatDate(newsList.get(position).getDate()));
                }else{
                    bigImageHolder.detail.setText(newsList.get(position).getThrough()+"人浏览过\t"+ DateUtil
                            .formatDate(newsList.get(position).getDate()));
                }
                // The big-image row loads only the first picture, like the single-image rows.
                if(!newsList.get(position).getPic().isEmpty()) {
                    bigImageHolder.image.setTag(newsList.get(position).getPic().get(0));
                    imageLoader.get(newsList.get(position).getPic().get(0),
                            VolleyUility.getTagImageListener(bigImageHolder.image));
                }
                break;
            default:
                break;
        }


        // The listener is replaced on every bind, so a recycled row opens the content of its
        // current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ZiXunInforActivity.class);
                // The content travels through this static field, set just before the activity
                // starts, since the intent carries nothing else.
                Constant.contens = newsList.get(position).getContent();
                context.startActivity(intent);
            }
        });

        return convertView;

    }


    /**
     * Writes both sizes into the view's existing layout params, so the view must already have
     * params, as children inflated into a parent do.
     */
    private void setViewSize(View view,int width,int height){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        params.width = width;
        view.setLayoutParams(params);
    }

    private void setViewHeight(View view,int height){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Width-only variant, used for the text beside a thumbnail.
     */
    private void setViewWidth(View view,int width){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Views cached for the single-image layout.
     */
    public final class NewsSingleImageHolder {

        public FontHTTextView title;
        public FontTextView detail;
        public ImageView image;
        public RelativeLayout container;

    }

    /**
     * Views cached for the left-image layout.
     */
    public final class NewsLeftImageHolder {

        public FontHTTextView title;
        public FontTextView detail;
        public ImageView image;
        public RelativeLayout container;

    }

    /**
     * Views cached for the three-image layout.
     */
    public final class NewsThreeImageHolder {

        public FontHTTextView title;
        public ImageView image1;
        public ImageView image2;
        public ImageView image3;
        public FontTextView detail;

    }

    /**
     * Views cached for the big-image layout.
     */
    public final class NewsBigImageHolder {

        public FontHTTextView title;
        public ImageView image;
        public FontTextView detail;

    }


}
