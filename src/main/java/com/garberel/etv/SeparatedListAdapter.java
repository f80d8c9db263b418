package com.garberel.etv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Flattens sections into list positions: each header, then its elements. Sections with 2 and 0
 * elements give positions 0–2 and 3, a count of 4.
 */
public class SeparatedListAdapter extends SelectableBaseAdapter
{

	/**
	 * Element rows use 1 plus their section's index among the sections with cells as view type.
	 */
	public static final int TYPE_SECTION_HEADER = 0;

	private Context context;
	private ViewGroup parent;
	public ArrayList<ETVSection> sections;
	/**
	 * Set through setActivity and required before setSelected is called.
	 */
	ETVOtherActivity myActivity;

	public SeparatedListAdapter(Context context, ViewGroup parent)
	{
		super();
		this.context = context;
		this.parent = parent;
		init();
	}

	public void init()
	{
		sections = new ArrayList<ETVSection>();
	}

	public void addSection(ETVSection etvSection, int pos)
	{
		// actually inflate the right cell for the headers
		ViewGroup headerCell = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.headercell, parent, false);
		TextView background = (TextView) headerCell.findViewById(R.id.header_bg);
		TextView title = (TextView) headerCell.findViewById(R.id.header_name);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) title.getLayoutParams();

		if (etvSection.level == 0) {
			// level 0, headers
			background.setBackgroundColor(context.getResources().getColor(R.color.dark_blue));
			// Top-level OTHER headers get no indent.
			params.leftMargin = etvSection.type == ETVSection.ETVSectionType.OTHER ? 0 : 10;
		}
		else if (etvSection.level == 1) {
			// level 1, secondary headers
			background.setBackgroundColor(context.getResources().getColor(R.color.medium_blue));
			params.leftMargin = 20;
		}
		else {
			// any deeper level
			background.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
			params.leftMargin = 30;
		}

		String sectionTitle = etvSection.name;
		if (etvSection.type == ETVSection.ETVSectionType.SKI)
			sectionTitle = WordUtils.capitalizeFully(sectionTitle);

		// adjust the title
		title.setText(sectionTitle);

		// adjust the arrow according to the status of this section
		ImageView arrow = (ImageView) headerCell.findViewById(R.id.header_arrow);
		// The arrow reflects open at insertion time; openOrClose keeps it in sync afterwards.
		arrow.setImageDrawable(context.getResources().getDrawable(etvSection.open ? R.drawable.arrow_open : R.drawable.arrow_closed));
		if (etvSection.type == ETVSection.ETVSectionType.OTHER)
			arrow.setVisibility(View.INVISIBLE);

		// done
		etvSection.view = headerCell;
		// pos indexes sections, not list positions. The header view is kept so getView always
		// returns this same instance.
		sections.add(pos, etvSection);
	}

	/**
	 * Changes only the flag and the arrow; elements and the adapter's data are left as they are.
	 */
	public void openOrClose(ETVSection etvSection, boolean open)
	{
		etvSection.open = open;
		ImageView arrow = (ImageView) etvSection.view.findViewById(R.id.header_arrow);
		arrow.setImageDrawable(context.getResources().getDrawable(etvSection.open ? R.drawable.arrow_open : R.drawable.arrow_closed));
	}

	public void removeSection(int pos)
	{
		sections.remove(pos);
	}

	@Override
	public Object getItem(int position)
	{
		for (ETVSection section : sections) {
			ArrayList<ViewGroup> cells = section.elements;
			// A section with null elements contributes only its header.
			int size = (cells == null) ? 0 : cells.size();

			// also counts the header
			size++;

			if (position == 0) {
				return section.view;
			}
			if (position < size) {
				return cells.get(position - 1);
			}

			// otherwise jump into the next section
			position -= size;
		}
		return null;
	}

	public int getCount()
	{
		// total together headers and sub-elements together
		int total = 0;
		for (ETVSection section : sections) {
			ArrayList<ViewGroup> cells = section.elements;
			if (cells != null)
				total += cells.size();
			
			// also count the header
			total++;
		}
		return total;
	}

	@Override
	// how many different view types do we have? (here, header and cells)
	public int getViewTypeCount()
	{
		// start with only header
		int total = 1;
		for (ETVSection section : sections) {
			ArrayList<ViewGroup> cells = section.elements;
			if (cells != null)
				total += 1;
		}
		return total;
	}

	@Override
	public int getItemViewType(int position)
	{
		int type = 1;
		for (ETVSection section : sections) {

			ArrayList<ViewGroup> cells = section.elements;
			int size = (cells == null) ? 0 : cells.size();

			// also counts the header
			size++;

			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type;
			position -= size;
			// As in getViewTypeCount, only a section with cells has a type of its own.
			if (cells != null)
				type++;
		}

		// Past the last row.
		return -1;
	}

	public boolean areAllItemsSelectable()
	{
		return (true);
	}

	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		for (ETVSection section : sections) {
			ArrayList<ViewGroup> layouts = section.elements;
			int size = (layouts == null) ? 0 : layouts.size();
			
			// also counts the header
			size++;

			// convertView is ignored; each row is always the view stored in its section.
			if (position == 0)
				return (section.view);
			if (position < size) {
				return (section.elements.get(position - 1));
			}
			position -= size;
		}

		return (null);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids follow position, so they shift when sections are added or removed.
		return (position);
	}

	// allows us to set the current cell
	public void setSelected (int position, View cell)
	{
		// Counts sections so a header click toggles the matching section. An element click passes
		// the clicked view on to the activity.
		int sectionId = 0;
		for (ETVSection section : sections) {
			ArrayList<ViewGroup> layouts = section.elements;
			int size = (layouts == null) ? 0 : layouts.size();
			// also counts the header
			size++;

			if (position == 0)
			{
				myActivity.openOrClose(sectionId);
				break;
			}
			if (position < size) {
				myActivity.cellSelected(cell);
				break;
			}
			position -= size;
			sectionId++;
		}
	}

	
	@Override
	public void setActivity(ETVActivity etvActivity) 
	{
		// Any ETVActivity that is not an ETVOtherActivity throws ClassCastException here.
		myActivity = (ETVOtherActivity) etvActivity;
	}

}
