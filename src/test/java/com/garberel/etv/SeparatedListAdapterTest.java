/*
 * Tests SeparatedListAdapter on its own with three sections built by section: football with two
 * cells, motor with no cell list, and ski with one cell. setUp adds football at 0, ski at 1 and
 * then motor at 1, so motor ends up between the other two, which shows that addSection inserts at
 * the index it is given. The tests check how sections flatten into rows and view types, how
 * setSelected routes taps to an ETVOtherActivity subclass that records them, and how headers look.
 * look turns a header into one string of title, colour name, left margin, arrow drawable name and
 * arrow visibility.
 */
package com.garberel.etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garberel.etv.ETVSection.ETVSectionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The sports list's adapter: sections flattened into rows, their view types, taps and headers. */
@RunWith(ETVHost.Runner.class)
public class SeparatedListAdapterTest {
	private Application app;
	private SeparatedListAdapter adapter;
	/**
	 * Built fresh for each test by setUp, so the tests share no state.
	 */
	private ETVSection football, motor, ski;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		adapter = new SeparatedListAdapter(app, new ListView(app));
		football = section(ETVSectionType.FOOTBALL, 0, "F\u00fatbol", 2);
		motor = section(ETVSectionType.MOTOR, 1, "MotoGP", -1);
		ski = section(ETVSectionType.SKI, 2, "BAQUEIRA BERET", 1);
		adapter.addSection(football, 0);
		adapter.addSection(ski, 1);
		// Inserting motor at index 1 pushes ski to index 2.
		adapter.addSection(motor, 1);
	}

	private ETVSection section(ETVSectionType type, int level, String name, int cells) {
		ETVSection section = new ETVSection();
		section.type = type;
		section.level = level;
		section.name = name;
		// A negative count leaves elements null (motor has no cell list at all), while 0 gives an
		// empty list.
		if (cells >= 0) {
			section.elements = new ArrayList<ViewGroup>();
			for (int i = 0; i < cells; i++)
				section.elements.add(new FrameLayout(app));
		}
		return section;
	}

	// Header then cells per section; types 0 for headers, 1 + index among sections with cells for cells, each below the count; removal drops a section's rows.
	@Test
	public void rowsFollowSections() {
		// The seventh entry is past the last row, so getItem and getView are expected to return
		// null there.
		Object[] rows = { football.view, football.elements.get(0), football.elements.get(1), motor.view, ski.view, ski.elements.get(0), null };
		// Football's cells are type 1 and ski's are type 2; motor has no cells and takes no type,
		// and -1 is expected past the end.
		int[] types = { 0, 1, 1, 0, 0, 2, -1 };
		// Six rows: three headers plus two football cells and one ski cell.
		assertEquals(6, adapter.getCount());
		assertEquals(3, adapter.getViewTypeCount());
		for (int i = 0; i < rows.length; i++) {
			assertSame("row " + i, rows[i], adapter.getItem(i));
			assertSame("row " + i, rows[i], adapter.getView(i, null, null));
			assertEquals("row " + i, types[i], adapter.getItemViewType(i));
		}
		// Removing index 1 drops motor's header, so ski's cell moves from row 5 to row 4 and keeps
		// type 2.
		adapter.removeSection(1);
		assertEquals(5, adapter.getCount());
		assertSame(ski.elements.get(0), adapter.getItem(4));
		assertEquals(2, adapter.getItemViewType(4));
		assertEquals(3, adapter.getViewTypeCount());
	}

	// A tap on a header opens or closes that section by its index; a tap on a cell passes the cell.
	@Test
	public void tapsOpenSectionsOrPassCells() {
		List<Object> taps = new ArrayList<Object>();
		// The overrides record what the adapter passes on, so no real sports screen is needed.
		adapter.setActivity(new ETVOtherActivity() {
			@Override
			public void openOrClose(int sectionNum) {
				taps.add(sectionNum);
			}

			@Override
			public void cellSelected(View cell) {
				taps.add(cell);
			}
		});
		View cell = ski.elements.get(0);
		// Rows 0, 3 and 4 are headers and must give section indices 0, 1 and 2; row 5 is a cell
		// and is passed on itself.
		adapter.setSelected(0, football.view);
		adapter.setSelected(3, motor.view);
		adapter.setSelected(4, ski.view);
		adapter.setSelected(5, cell);
		assertEquals(Arrays.asList(0, 1, 2, cell), taps);
	}

	// Header colour and indent by level and type, ski names in title case, the arrow following open.
	@Test
	public void headersShowLevelTypeAndState() {
		ETVSection other = section(ETVSectionType.OTHER, 0, "Cargando...", -1), open = section(ETVSectionType.SKI, 2, "LA MOLINA", -1);
		open.open = true;
		adapter.addSection(other, 0);
		// Both are added at index 0, so open ends up first and other second.
		adapter.addSection(open, 0);
		// Indent is 10 per level plus 10, so levels 0, 1 and 2 give 10, 20 and 30, and the OTHER
		// type gets 0 with its arrow at visibility 4 (INVISIBLE); only the ski name is
		// title-cased.
		assertEquals(Arrays.asList("La Molina light_gray 30 arrow_open 0", "Cargando... dark_blue 0 arrow_closed 4",
				"F\u00fatbol dark_blue 10 arrow_closed 0", "MotoGP medium_blue 20 arrow_closed 0"),
				Arrays.asList(look(open), look(other), look(football), look(motor)));
		// Opening football swaps only its arrow; colour and indent stay.
		adapter.openOrClose(football, true);
		assertEquals("F\u00fatbol dark_blue 10 arrow_open 0", look(football));
	}

	private String look(ETVSection section) {
		TextView title = (TextView) section.view.findViewById(R.id.header_name);
		int colour = ((ColorDrawable) section.view.findViewById(R.id.header_bg).getBackground()).getColor();
		// Falls back to the hex value when the colour matches none of the three named colours.
		String colourName = Integer.toHexString(colour);
		for (int id : new int[] { R.color.dark_blue, R.color.medium_blue, R.color.light_gray })
			if (app.getColor(id) == colour)
				colourName = app.getResources().getResourceEntryName(id);
		ImageView arrow = (ImageView) section.view.findViewById(R.id.header_arrow);
		// The arrow's drawable is named by the resource it was created from, via its shadow.
		return title.getText() + " " + colourName + " " + ((FrameLayout.LayoutParams) title.getLayoutParams()).leftMargin + " "
				+ app.getResources().getResourceEntryName(shadowOf(arrow.getDrawable()).getCreatedFromResId()) + " " + arrow.getVisibility();
	}
}
