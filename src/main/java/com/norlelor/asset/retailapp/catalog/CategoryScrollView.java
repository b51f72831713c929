package com.norlelor.asset.retailapp.catalog;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.norlelor.asset.retailapp.R;

/**
 * A scroll view for showing text that scrolls to the most right. Text directly under ScrollView
 * will display the root text
 *
 */
public class CategoryScrollView extends HorizontalScrollView
{
    /**
     * Breadcrumb view: the root is child 0, and every later child's id equals its position in the
     * row.
     */
    public interface OnCategoryChangedListener
    {
        void onCategoryChanged(String name, Object tag);
    }

    protected TableRow mRow = null;
    protected TextView mRoot = null;
    protected OnCategoryChangedListener mListener = null;
    protected Typeface mActiveStyle;
    protected int mTextColor;

    public CategoryScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.category_scroller, this);

        mRow = (TableRow)findViewById(R.id.category_row);
        mRoot = (TextView)findViewById(R.id.root);
        mActiveStyle = mRoot.getTypeface();
        mTextColor = mRoot.getCurrentTextColor();
        mRoot.setTag(null);
        // Id 0 matches the root's position, so clicking it removes every other category.
        mRoot.setId(0);
        mRoot.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleClick(v);
            }
        });
    }

    /**
     * Adds new text visible in the scroller
     * 
     * @param name Text to add
     * @param tag Tag for a text
     */
    public void addCategory(String name, Object tag)
    {
        TextView category = new TextView(getContext());
        category.setTextColor(mTextColor);
        category.setBackgroundResource(R.drawable.bg_category_arrow);
        category.setText(name);
        category.setTag(tag);
        category.setTypeface(mActiveStyle);
        // The id is the position this view takes, which handleClick and removeLastCategory rely
        // on.
        category.setId(mRow.getChildCount());
        // root makes a transition from bold to normal
        if (mRow.getChildCount() == 1) {
            mRoot.setTypeface(Typeface.DEFAULT);
        }
        mRow.addView(category);
        // make previous category to be normal text
        TextView activeCategory = (TextView)mRow.getChildAt(category.getId() - 1);
        if (activeCategory != null) {
            activeCategory.setTypeface(Typeface.DEFAULT);
        }
        category.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleClick(v);
            }
        });
        // The scroll is posted after a delay so that it runs once the new child has been laid out.
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Removes last category from the scroll view
     * 
     * @return Returns false if nothing to remove
     */
    public boolean removeLastCategory()
    {
        boolean result = true;
        int count = mRow.getChildCount();
        // Moves to the next-to-last entry; with only one category besides the root, it moves back
        // to the root.
        if (count > 2) {
            handleClick(mRow.getChildAt(count - 2));
        } else if (count == 2) {
            handleClick(mRow.getChildAt(0));
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sets listener to be called when user clicks a category
     * 
     * @param listener Listener
     */
    public void setOnCategoryChangedListener(OnCategoryChangedListener listener)
    {
        mListener = listener;
    }

    /**
     * Handles click. Removes all categories from next in the list from the scroll view
     * 
     * @param view Clicked category view
     */
    protected void handleClick(View view)
    {
        // The view must be a TextView from this row whose id equals its position.
        TextView category = (TextView)view;
        // mark current category as bold text
        category.setTypeface(mActiveStyle);

        int start = category.getId() + 1;
        // Removes everything to the right of the clicked entry; for example, clicking id 1 among 4
        // children removes 2.
        mRow.removeViews(start, mRow.getChildCount() - start);
        if (mListener != null) {
            // Assumes getText returns a String; a styled text would make this cast fail.
            mListener.onCategoryChanged((String)category.getText(), category.getTag());
        }

    }
}
