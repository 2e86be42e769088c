/*
 * Binds a list of NewRemark entries to rows of the shop_remark_item layout, reusing each row's
 * child views through a ViewHolder kept in the row's tag. getView loads the author logo and the
 * remark photo through the shared ImageLoader, picks a star drawable from the remark's star value,
 * and fills in the like count, time and source label. Taps on a row's like area go through
 * OnAddLikeClickListener to the listener registered with setOnRemarkLikeClickListener. That call
 * passes the row position and the row's like icon and count views, so the handler can update them
 * in place.
 */
package com.android.torrania.zhekou.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.torrania.zhekou.entity.NewRemark;
import com.android.torrania.zhekou.util.Enums;
import com.android.torrania.zhekou.util.FileUtils;
import com.android.torrania.zhekou.util.ImageLoaderGenerator;
import com.android.torrania.zhekou.util.TextUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrania.android.zhezhewang.activity.R;

import java.util.List;

/**
 *          * 类功能描述 商店详情评论adapter
 */
public class RemarksAdapter extends BaseAdapter {

    private Context mCtx;
    /**
     * The caller's list is kept by reference, not copied, and is read again on every call, so the
     * caller and this adapter share the same entries.
     */
    private List<NewRemark> mRemarks;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mUserLogoOption;
    private DisplayImageOptions mRemarkPicOption;
    private onRemarkLikeClickListener onRemarkLikeClickListener;

    public RemarksAdapter(Context ctx, List<NewRemark> remarks, ImageLoader imageLoader) {
        this.mRemarks = remarks;
        this.mCtx = ctx;
        this.mImageLoader = imageLoader;
        // Logo and photo options are built the same way, caching in memory and on disk.
        mUserLogoOption = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().build();
        mRemarkPicOption = new DisplayImageOptions.Builder().cacheInMemory()
                .cacheOnDisc().build();
    }

    @Override
    public int getCount() {
        return mRemarks.size();
    }

    @Override
    public Object getItem(int position) {
        return mRemarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the remark's own id, so item ids follow the data rather than the row position.
        return mRemarks.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only once, when a row is first inflated. Recycled rows take
        // the holder from their tag, so that tag must stay a ViewHolder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.shop_remark_item, null);
            holder = new ViewHolder();

            // userLogo
            holder.userLogo = (ImageView) convertView.findViewById(R.id.remarkUserLogo);
            // userName
            holder.userName = (TextView) convertView.findViewById(R.id.remarkUserName);
            // userPerformance
            holder.userPerformance = (ImageView) convertView.findViewById(R.id.remarkPerformance);
            // userRemarkContent
            holder.remarkContent = (TextView) convertView.findViewById(R.id.userRemarkContent);
            // userRemarkCostPerman
            holder.remarkCostPerMan = (TextView) convertView.findViewById(R.id.remarkCostPerMan);
            // userRemarkPic
            holder.userPic = (ImageView) convertView.findViewById(R.id.remarkPic);
            // remarkLikePic
            holder.replyLikePic = (ImageView) convertView.findViewById(R.id.replyLike);
            // remarkLikeNums
            holder.replyLikeNums = (TextView) convertView.findViewById(R.id.replyLikeNum);
            // remarkTime
            holder.remarkTime = (TextView) convertView.findViewById(R.id.remarkAddTime);
            // remarkType
            holder.remarkType = (TextView) convertView.findViewById(R.id.remarkAddType);
            // remarkLikesLayout
            holder.remarkLikesLayout = (LinearLayout) convertView.findViewById(R.id.remarkLikesLayout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NewRemark remark = mRemarks.get(position);
        // Spaces are stripped from the logo address before loading, e.g. "a b.png" becomes
        // "ab.png".
        mImageLoader.displayImage(remark.getAuthor_logo().replace(" ", ""), holder.userLogo, mUserLogoOption);
        holder.userName.setText(remark.getAuthor());
        // Index 0 to 5 picks reply_icon_star_0 to reply_icon_star_5.
        int[] resIds = new int[]{R.drawable.reply_icon_star_0, R.drawable.reply_icon_star_1,
                R.drawable.reply_icon_star_2, R.drawable.reply_icon_star_3,
                R.drawable.reply_icon_star_4, R.drawable.reply_icon_star_5};
        // The star string must parse to a number from 0 to 5, e.g. "3" shows reply_icon_star_3. A
        // non-number throws NumberFormatException, and a number outside that range throws
        // ArrayIndexOutOfBoundsException.
        int index = Integer.parseInt(remark.getStar());
        holder.userPerformance.setImageResource(resIds[index]);
        holder.remarkContent.setText(remark.getContent());
        holder.remarkCostPerMan.setText(String.format(mCtx.getResources().getString(R.string.costPermanNumber),
                remark.getPrice()));

        // Rows are recycled, so visibility is set in both branches. A remark with no picture hides
        // the image view entirely instead of leaving an old photo.
        if (TextUtils.isEmpty(remark.getPic())) {
            holder.userPic.setVisibility(View.GONE);
        } else {
            holder.userPic.setVisibility(View.VISIBLE);
            mImageLoader.displayImage(remark.getPic(), holder.userPic, mRemarkPicOption);
        }

        // Only a non-empty count other than "0" is shown, with the red icon. An empty or "0" count
        // hides the number and centers the gray icon in its place.
        if (!TextUtils.isEmpty(remark.getFavourite()) && !"0".equals(remark.getFavourite())) {
            holder.replyLikeNums.setVisibility(View.VISIBLE);
            holder.replyLikeNums.setText(remark.getFavourite());
            // A recycled row may hold the centered gravity below; -1 is the layout's own.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.replyLikePic.getLayoutParams();
            params.gravity = -1;
            holder.replyLikePic.setLayoutParams(params);
            holder.replyLikePic.setImageResource(R.drawable.reply_like_red);
        } else {
            holder.replyLikeNums.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.replyLikePic.getLayoutParams();
            params.gravity = Gravity.CENTER;
            holder.replyLikePic.setLayoutParams(params);
            holder.replyLikePic.setImageResource(R.drawable.reply_like_gray);
        }

        // The count is stored as an Integer tag on the number view, where the like handler can
        // read it. A non-empty value must be all digits; an empty one is stored as 0.
        if (!TextUtils.isEmpty(remark.getFavourite())) {
            holder.replyLikeNums.setTag(Integer.parseInt(remark.getFavourite()));
        } else {
            holder.replyLikeNums.setTag(0);
        }
        // A new listener is attached on every bind, so a recycled row reports the position it now
        // shows, not the one it was first built for.
        holder.remarkLikesLayout.setOnClickListener(new OnAddLikeClickListener(position, holder.replyLikePic, holder.replyLikeNums));

        holder.remarkTime.setText(remark.getTime());

        // A source of 0 hides the label. Any other value shows the text that
        // Enums.REMARK_ADDTYPE.getTypeById returns for it.
        if (remark.getSource() == 0) {
            holder.remarkType.setVisibility(View.GONE);
        } else {
            holder.remarkType.setVisibility(View.VISIBLE);
            holder.remarkType.setText(Enums.REMARK_ADDTYPE.getTypeById(remark.getSource()));
        }


        return convertView;
    }

    public class ViewHolder {
        ImageView userLogo;
        TextView userName;
        ImageView userPerformance;
        TextView remarkContent;
        TextView remarkCostPerMan;
        ImageView userPic;
        ImageView replyLikePic;
        TextView replyLikeNums;
        TextView remarkTime;
        TextView remarkType;
        LinearLayout remarkLikesLayout;
    }

    /**
     * Holds one row's position and like views, and passes clicks on to the adapter's registered
     * like listener.
     */
    public class OnAddLikeClickListener implements View.OnClickListener {
        private int mIndex;
        private ImageView mReplyLikePic;
        private TextView mReplyLikeNums;

        public OnAddLikeClickListener(int index, ImageView replyLikePic, TextView replyLikeNums) {
            this.mIndex = index;
            this.mReplyLikePic = replyLikePic;
            this.mReplyLikeNums = replyLikeNums;
        }

        @Override
        public void onClick(View v) {
            // The registered listener is read at click time, so a listener set after rows were
            // bound still gets clicks. With none set, taps do nothing.
            if (onRemarkLikeClickListener != null) {
                onRemarkLikeClickListener.onRemarkLikeClick(mIndex, mReplyLikePic, mReplyLikeNums);
            }
        }

    }

    /**
     * Receives the row position along with that row's like icon and count views. The count view's
     * tag holds the current count as an Integer.
     */
    public interface onRemarkLikeClickListener {
        public void onRemarkLikeClick(int index, ImageView imageView, TextView textView);
    }

    public void setOnRemarkLikeClickListener(onRemarkLikeClickListener onRemarkLikeClickListener) {
        this.onRemarkLikeClickListener = onRemarkLikeClickListener;
    }

    private ImageLoader getImageLoader() {
        return ImageLoaderGenerator.getInstance(mCtx.getApplicationContext(), 0, FileUtils.createDir(FileUtils.CACHE_PIC)).generate();
    }
}
