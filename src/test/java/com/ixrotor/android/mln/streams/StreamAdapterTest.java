/*
 * Drives the stream adapters through a RecyclerView in a test activity. Test data are Item objects
 * identified by their text, and Headline is a subclass of Item. Each extension's factory pairs
 * data with TextPresenter and with a plain or headline holder. Every presenter created is recorded
 * in a static list, so the prepare tests can reach each cell's listener by position and finish,
 * background or hold its preparation by hand. The three tests cover binding by data kind, ordering
 * while cells prepare, and the empty-list view.
 */
package com.ixrotor.android.mln.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.StreamDataListAdapter;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable;
import com.ixrotor.android.mln.streams.adapter.preparable.PreparingStreamDataAdapter;
import com.ixrotor.android.mln.streams.util.EmptiableListContainer;
import com.ixrotor.android.mln.streams.util.EmptyRecyclerViewWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamAdapterTest {
	private Activity activity;
	private RecyclerView list;

	/**
	 * Each test gets a new activity showing a 400 by 800 pixel list.
	 */
	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		activity.setContentView(list, new ViewGroup.LayoutParams(400, 800));
	}

	/** data of one kind, named by its text */
	static class Item implements StreamData {
		final String text;

		Item(String text) {
			this.text = text;
		}

		@Override
		public String getId() {
			// Ids equal the text, so later assertions read the order back through getId.
			return text;
		}
	}

	static class Headline extends Item {
		Headline(String text) {
			super(text);
		}
	}

	static class TextHolder extends PresentableViewHolder<TextHolder, TextPresenter> {
		TextHolder(View view) {
			super(view);
		}
	}

	static class HeadlineHolder extends TextHolder {
		HeadlineHolder(View view) {
			super(view);
		}
	}

	/**
	 * Preparation never finishes on its own: prepare only stores the listener, and the test calls
	 * it.
	 */
	static class TextPresenter implements ListPresenter<TextHolder>, Preparable {
		final Item item;
		PrepListener listener;

		TextPresenter(Item item) {
			this.item = item;
		}

		@Override
		public void attachView(@NonNull TextHolder view) {
			((TextView) view.itemView).setText(item.text);
		}

		@Override
		public Class<TextHolder> getViewType() {
			return TextHolder.class;
		}

		@Override
		public void detach() {
		}

		@Override
		public void prepare(@NonNull PrepListener listener) {
			this.listener = listener;
		}

		@Override
		public void cancelPrepare() {
			// Clearing the listener lets a test tell whether a cell is still being prepared.
			listener = null;
		}
	}

	/**
	 * Static and shared between tests, so extensions() clears it before each test builds its
	 * presenters.
	 */
	static final List<TextPresenter> presenters = new ArrayList<>();

	static <D extends Item> StreamAdapter.Extension extension(Class<D> type, final boolean headline) {
		StreamAdapter.PresenterFactory<D, TextHolder, TextPresenter> presenterFactory = new StreamAdapter.PresenterFactory<D, TextHolder, TextPresenter>() {
			@Override
			public boolean canCreate(@NonNull D data) {
				// instanceof binds tighter than ==, so this is true when the data's headline kind
				// matches the flag. A Headline with headline false gives true == false, which is
				// false.
				return headline == data instanceof Headline;
			}

			@NonNull
			@Override
			public TextPresenter createPresenter(@NonNull D data) {
				TextPresenter presenter = new TextPresenter(data);
				// Presenters are recorded in creation order, which the prepare test indexes.
				presenters.add(presenter);
				return presenter;
			}
		};
		ViewHolderFactory<TextHolder> holderFactory = new ViewHolderFactory<TextHolder>() {
			@NonNull
			@Override
			public TextHolder createViewHolder(@NonNull ViewGroup parent) {
				TextView view = new TextView(parent.getContext());
				return headline ? new HeadlineHolder(view) : new TextHolder(view);
			}

			@NonNull
			@Override
			@SuppressWarnings("unchecked")
			public Class<TextHolder> getViewHolderType() {
				// The raw cast lets HeadlineHolder.class stand as Class<TextHolder>.
				return (Class) (headline ? HeadlineHolder.class : TextHolder.class);
			}
		};
		return new StreamAdapter.Extension<>(type, presenterFactory, holderFactory);
	}

	private static List<StreamAdapter.Extension> extensions() {
		presenters.clear();
		// Both extensions register Item.class, so canCreate alone decides between them; the plain
		// one comes first.
		return ImmutableList.of(extension(Item.class, false), extension(Item.class, true));
	}

	/**
	 * Runs a full measure and layout so that the list creates and binds its children.
	 */
	private void layout() {
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
	}

	@Test
	public void bindsEachItemToTheHolderOfItsType() {
		StreamDataListAdapter adapter = new StreamDataListAdapter(extensions());
		adapter.setData(ImmutableList.<StreamData>of(new Headline("Top"), new Item("first"), new Item("second")));
		list.setAdapter(adapter);
		layout();

		// All three rows fit in 800 pixels, so each one has a child view.
		assertEquals(3, list.getChildCount());
		assertTrue(list.getChildViewHolder(list.getChildAt(0)) instanceof HeadlineHolder);
		assertEquals("Top", ((TextView) list.getChildAt(0)).getText().toString());
		// assertSame on the class checks for a plain TextHolder, not a HeadlineHolder subclass.
		assertSame(TextHolder.class, list.getChildViewHolder(list.getChildAt(2)).getClass());
		assertEquals("second", ((TextView) list.getChildAt(2)).getText().toString());
	}

	@Test
	public void showsPreparedCellsInOrder() {
		// Presenters for a, b and c are created when the data is set, in that order.
		PreparingStreamDataAdapter adapter = new PreparingStreamDataAdapter(extensions());
		adapter.setData(ImmutableList.<StreamData>of(new Item("a"), new Item("b"), new Item("c")));

		// one cell prepares at a time, and none shows before it is prepared
		assertEquals(0, adapter.getItemCount());
		// Only a's preparation has started.
		assertTrue(presenters.get(0).listener != null);
		assertTrue(presenters.get(1).listener == null);

		presenters.get(0).listener.onPrepComplete();
		// Completing a shows it.
		assertEquals(1, adapter.getItemCount());
		// c waits for b, which is still preparing
		assertTrue(presenters.get(2).listener == null);
		presenters.get(1).listener.onPrepBackgrounded();
		// a backgrounded cell lets the next ones show; it takes its place when done
		presenters.get(2).listener.onPrepComplete();
		// c is placed directly after a, ahead of b, which is still in the background.
		assertEquals("c", adapter.getCell(1).getData().getId());
		presenters.get(1).listener.onPrepComplete();
		assertEquals(3, adapter.getItemCount());
		// Once b completes, it returns to its place in the data order, between a and c.
		assertEquals("b", adapter.getCell(1).getData().getId());

		// removeData returns the removed data, and the cells after it shift up.
		assertEquals("b", adapter.removeData(1).getId());
		assertEquals("c", adapter.getCell(1).getData().getId());
	}

	@Test
	public void showsTheEmptyViewOnlyForAnEmptyList() {
		// The container holds the list and an error layout; the watcher switches which one is
		// visible.
		EmptiableListContainer container = new EmptiableListContainer(activity);
		RecyclerView list = new RecyclerView(activity);
		container.setContentView(list);
		StreamDataListAdapter adapter = new StreamDataListAdapter(extensions());
		new EmptyRecyclerViewWatcher(container).setAdapter(adapter);
		View errorLayout = container.findViewById(com.ixrotor.android.mln.streams.R.id.error_layout);

		// With no data yet, the error layout shows and the list is gone.
		assertEquals(View.VISIBLE, errorLayout.getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		adapter.setData(Collections.<StreamData>singletonList(new Item("one")));
		// The test notifies the adapter explicitly after setData, before checking visibility.
		adapter.notifyDataSetChanged();
		assertEquals(View.GONE, errorLayout.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}
}
