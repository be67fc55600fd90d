/*
 * Presents one menu row by inflating item_discovery_view into this LinearLayout and keeping
 * references to its title, content, count badge, arrow, hot icon and red dot. Every constructor
 * runs initViews, which applies dmTitle, dmTitleDrawable and dmTitleHot from XML when attributes
 * are given. Setters then change text and visibility at run time. setNotice and setNumber share
 * the count badge view and differ only in their text rule and background.
 */
package com.dorrevik.h5game.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevik.h5game.R;

public class DiscoveryMenuItem extends LinearLayout {
    private TextView  mTitle;
    private TextView mContent;
    private TextView mNumber;
    private ImageView mRightArrow;
    private ImageView mItemHot;
    private ImageView mRedCircle;

    public DiscoveryMenuItem(Context context) {
        super(context);
        initViews(context, null);
    }
    
    public DiscoveryMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public DiscoveryMenuItem(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
       initViews(context, attrs);
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public DiscoveryMenuItem(Context context, AttributeSet attrs, int defStyleAttr,
           int defStyleRes) {
       super(context, attrs, defStyleAttr, defStyleRes);
       initViews(context, attrs);
   }

    private void initViews(Context context, AttributeSet attrs) {
        // Passing this as the parent attaches the layout's views as children, so findViewById on
        // the returned view finds them.
        View itemView = inflate(context, R.layout.item_discovery_view, this);
        mTitle = (TextView) itemView.findViewById(R.id.item_title);
        mContent = (TextView) itemView.findViewById(R.id.item_content);
        mNumber = (TextView) itemView.findViewById(R.id.item_number);
        mRightArrow = (ImageView) itemView.findViewById(R.id.item_right_arrow);
        mItemHot=(ImageView) itemView.findViewById(R.id.item_hot);
        mRedCircle = (ImageView) itemView.findViewById(R.id.item_red_circle);
        // Attributes are null only from the one-argument constructor, where the layout's own
        // defaults stay.
        if(null != attrs) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiscoveryMenuItem, 0, 0);
            try {
                CharSequence title = typedArray.getText(R.styleable.DiscoveryMenuItem_dmTitle);
                Drawable titleIcon = typedArray.getDrawable(R.styleable.DiscoveryMenuItem_dmTitleDrawable);
                Drawable hotIcon=typedArray.getDrawable(R.styleable.DiscoveryMenuItem_dmTitleHot);
                if(!TextUtils.isEmpty(title)) {
                    mTitle.setText(title);
                }
                if(null != titleIcon) {
                    mTitle.setCompoundDrawablesWithIntrinsicBounds(titleIcon, null, null, null);
                } else {
                    // Without an icon, the title's padding is cleared on all sides.
                    mTitle.setPadding(0, 0, 0, 0);
                }
                if(null!= hotIcon){
                	mItemHot.setImageDrawable(hotIcon);
                }
            } finally {
                // Recycled in finally, so the TypedArray is returned even if reading an attribute
                // throws.
                typedArray.recycle();
            }
        } 
    }
    
    /**
     * Empty or null input is ignored and the current title stays, so this cannot clear the title.
     */
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
    }
    
    /**
     * Empty input leaves both text and visibility as they are; this never hides the content.
     */
    public void setContent(CharSequence content) {
        if (!TextUtils.isEmpty(content)) {
            mContent.setText(content);
            mContent.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Shows free text in the badge on a rectangle background; empty text hides the badge.
     */
    public void setNotice(CharSequence notice) {
        if (!TextUtils.isEmpty(notice)) {
            mNumber.setText(notice);
            mNumber.setVisibility(View.VISIBLE);
        	mNumber.setBackgroundResource(R.drawable.bg_red_rectangle);
        } else {
        	mNumber.setVisibility(View.GONE);
        }
    }
    
    /**
     * Positive counts show on a circle background with the text capped: 5 shows "5" and 150 shows
     * "99+". Zero or a negative number hides the badge. A later setNotice or setNumber call
     * replaces whatever the other one showed.
     */
    public void setNumber(int number) { 	
        if (number > 0) {
        	String showTxt = (number > 99) ? "99+" : String.valueOf(number);
            mNumber.setText(showTxt);
            mNumber.setVisibility(View.VISIBLE);
        	mNumber.setBackgroundResource(R.drawable.bg_red_circle);
        } else {
        	mNumber.setVisibility(View.GONE);
        }
    }
    
    public void setRedCircle(boolean needCircle) {
        mRedCircle.setVisibility(needCircle ? View.VISIBLE : View.GONE);
    }

    public void showArrow(boolean showFlag) {
        mRightArrow.setVisibility(showFlag ? View.VISIBLE : View.GONE);
    }

}
