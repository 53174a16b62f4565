/*
 * Wraps one table header view, created in the current activity by the constructor. Width, text,
 * font, alignment, position and sort order are all read from or written to that view. Clicking the
 * header asks ColumnHandler to handle the column click, unless the column's data item marks it as
 * not sortable.
 */
package com.torrazo.controls;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.torrazo.core.CoreApplication;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.gui.low.ColumnHandler;
import com.torrazo.unipaas.gui.low.ItemViewTag;

public class TableColumn
{
	public Object dataItem;
	private TableHeaderItem headerView;

	public TableHeaderItem getHeaderView() {
	    return headerView;
    }

    public void reset() {}

	public TableColumn() {
	    headerView = new TableHeaderItem(CoreApplication.getInstance().currentActivity);
	    headerView.setText("");
	    
	    
	    headerView.setOnClickListener(new View.OnClickListener() {            
	        @Override
	        public void onClick(View v) {
	            // dataItem must hold an ItemViewTag before the header is clicked, since it is cast
	            // here.
	            if (((ItemViewTag)dataItem).getState().sortable == false)
	                return;

	            try {
	                ColumnHandler.getInstance().columnClick(TableColumn.this, null);
	            } catch (Exception e) {
	              e.printStackTrace();
	            } 
	        }
	    });
	}
	
	public int getWidth()
	{
	    // Reads the layout params, which exist only once the header has been given params or added
	    // to a parent.
	    return headerView.getLayoutParams().width;
	};
	public void setWidth( int value)
	{
        Logger.getInstance().logDev("TableColumn::Width  value=%d", value);
        headerView.setWidth(value);
        // Assumes the header sits in a LinearLayout, whose params are cast here; the width is set
        // on both the view and its params.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        params.width = value;
        headerView.setLayoutParams(params);
	};

	public String getText()
	{
	    return headerView.getText().toString();
	};
	public void setText( String value)
	{
	    headerView.setText(value);
	};
	
	public void setFont( Font font)
	{
	    headerView.setTypeface(font.getTypeface());
       // The font size is applied in pixels.
       headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());
    }

	public void setAlignment( ContentAlignmentEnum.ContentAlignment value)
	{           
	    headerView.setAlignment(value);
	}

	/** Moves the header of the column to the given position among the table headers. */
	public void setIndex(int index)
	{
	    ViewGroup parent = (ViewGroup) headerView.getParent();
	    // The index is clamped after the header is removed. Example: with 3 headers, index 5 moves
	    // the header to position 2, which is the end.
	    if (parent != null && parent.indexOfChild(headerView) != index) {
	        parent.removeView(headerView);
	        parent.addView(headerView, Math.min(index, parent.getChildCount()));
	    }
	}

	public TableHeaderItem.SortOrder getSortType()
	{
	    return headerView.getSortOrder();
	}
	public void setSortType( TableHeaderItem.SortOrder value)
	{
	    headerView.setSortOrder(value);
	}
}
