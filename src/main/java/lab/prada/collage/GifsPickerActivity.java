/*
 * Lets the user browse a featured GIF feed or search for GIFs, and returns the chosen image to the
 * caller. Results come from the Parse cloud functions "featured" and "search" and fill two paged
 * grid lists held in a ViewSwitcher. A memento passed in the intent carries the search term and
 * scroll offset: onCreate restores them, and they are written back before the activity finishes.
 * Each response callback turns the reply map into PromotionGifs, optionally clears its adapter,
 * refreshes the promo banner, appends the images and makes one pending scroll to the restored
 * position.
 */
package lab.prada.collage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lab.prada.collage.logging.ErrorLogger;
import lab.prada.collage.controller.ImageClickListener;
import lab.prada.collage.controller.PhotoAdapter;
import lab.prada.collage.model.GifhyImage;
import lab.prada.collage.model.Promotion;
import lab.prada.collage.model.PromotionGifs;
import lab.prada.collage.model.memento.IMemento;
import lab.prada.collage.util.CommonUtils;

public class GifsPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener, ImageClickListener {
	/**
	 * Page size for pull-to-refresh and load-more; the first load in onCreate may ask for more.
	 */
	private static final int PAGE_SIZE = 40;

	private PhotoAdapter searchAdapter, trendingAdapter;
	private SuperRecyclerView searchList, trendingList;
	private String searchTerm;
	private IMemento memento;
	private MenuItem searchMenuItem;
	private ViewSwitcher viewSwitcher;
	/**
	 * Restored scroll position waiting to be applied; -1 means none. Only a value above 0 triggers
	 * a scroll, and the first callback that applies it resets it, so the restore happens once.
	 */
	private int selectedOffset = -1;
	/**
	 * Stays null until the options menu is created, so updatePromo does nothing for responses that
	 * arrive before then.
	 */
	private MenuItem bannerItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_image_picker);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Tapping the toolbar opens the search field, but only once onCreateOptionsMenu has set
		// searchMenuItem.
		findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchMenuItem != null) {
					MenuItemCompat.expandActionView(searchMenuItem);
				}
			}
		});

		// The caller must supply this memento, because onCreate and later methods read its state
		// without a null check.
		memento = getIntent().getParcelableExtra("key_memento");

		viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

		trendingList = (SuperRecyclerView) findViewById(R.id.suggestion_list);
		trendingAdapter = new PhotoAdapter(this);
		setupList(trendingList, trendingAdapter, true);

		searchList = (SuperRecyclerView) findViewById(R.id.sticker_list);
		searchAdapter = new PhotoAdapter(this);
		setupList(searchList, searchAdapter, false);

		String query = memento.getState().getString("key_search_term");
		selectedOffset = memento.getState().getInt("key_selected_offset", 0);
		// Requests enough items to reach the saved position plus 20 more, with PAGE_SIZE as the
		// floor. For example, offset 50 gives max(70, 40) = 70, and offset 0 gives 40.
		int limit = Math.max(selectedOffset + 20, PAGE_SIZE);
		// A null or empty saved term opens the featured feed; otherwise the saved search is rerun.
		if (!TextUtils.isEmpty(query)) {
			showSearchList();
			searchGifs(query, 0, limit, false);
		} else {
			showTrending();
			loadFeaturedGifs(0, limit, true);
		}
	}

	/**
	 * Attaches a grid layout and this activity as click listener. Refresh reloads the first page
	 * and clears the list; load-more asks for the next page.
	 */
	private void setupList(SuperRecyclerView list, final PhotoAdapter adapter, final boolean isFeaturedFeed) {
		final GridLayoutManager suggestionLayoutMgr = new GridLayoutManager(this,
		        getResources().getInteger(R.integer.gif_item_col_num));
		list.setLayoutManager(suggestionLayoutMgr);
		adapter.setListener(this);
		list.setAdapter(adapter);
		list.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (isFeaturedFeed) {
					loadFeaturedGifs(0, PAGE_SIZE, true);
				} else {
					// Uses whatever term searchGifs last stored, so a refresh repeats the current
					// search.
					searchGifs(searchTerm, 0, PAGE_SIZE, true);
				}
			}
		});
		list.setupMoreListener(new OnMoreListener() {
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				if (isFeaturedFeed) {
					// The current item count is the next offset. With 40 items loaded, the next
					// request is offset 40, limit 40.
					loadFeaturedGifs(adapter.getItemCount(), PAGE_SIZE, false);
				} else {
					searchGifs(searchTerm, adapter.getItemCount(), PAGE_SIZE, false);
				}
			}
		}, 1);
	}

	/**
	 * Appends the images and redraws. The no-results toast appears only when both this page and
	 * the adapter are empty; an empty later page just redraws without a message.
	 */
	private void showGifs(PhotoAdapter adapter, List<GifhyImage> gifs) {
		int size = gifs.size();
		if (size > 0 || adapter.getItemCount() > 0) {
			for (GifhyImage g : gifs) {
				adapter.addImage(g);
			}
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, getString(R.string.no_search_result, searchTerm), Toast.LENGTH_SHORT).show();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * shouldClear is true when the list should be replaced (a new query or a refresh) and false
	 * when a page is appended.
	 */
	private class SearchResultCallBack implements FunctionCallback<HashMap<String, Object>> {
		private boolean shouldClear;

		public SearchResultCallBack(boolean shouldClear) {
			this.shouldClear = shouldClear;
		}

		@Override
		public void done(HashMap<String, Object> map, ParseException e) {
			// Called before checking the outcome so the load-more spinner stops on errors too.
			searchList.hideMoreProgress();
			if(e != null) {
				showError(e);
			} else {
				PromotionGifs result;
				try {
					// Convert the raw cloud response map into the model via a JSON round-trip
					Gson gson = new Gson();
					// Gson serializes the map to JSON and reads it back as PromotionGifs. A null
					// map becomes "null", which parses to null.
					result = gson.fromJson(gson.toJson(map), PromotionGifs.class);
				} catch (Throwable t) {
					ErrorLogger.log(t);
					return;
				}
				if (result == null) {
					this.showError(null);
				} else {
					if(this.shouldClear) {
						searchAdapter.clearImages();
					}
					// Runs on every page, so a response with no promotion hides the banner.
					updatePromo(result.getPromotion());
					showGifs(searchAdapter, result.getGifs().getImages());
					// Scrolls only after the images are added, so the target position exists in
					// the adapter.
					if(selectedOffset > 0){
						searchList.getRecyclerView().getLayoutManager().scrollToPosition(selectedOffset);
						selectedOffset = -1;
					}
				}
			}
		}

		/**
		 * The toast depends on connectivity. The exception may be null when the result, not the
		 * call, failed.
		 */
		private void showError(Exception e) {
			if (!CommonUtils.isNetworkConnected(GifsPickerActivity.this)) {
				Toast.makeText(GifsPickerActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(GifsPickerActivity.this, R.string.default_error_msg, Toast.LENGTH_SHORT).show();
			}
			ErrorLogger.log(e);
		}
	}

	private void updatePromo(Promotion promo) {
		if(bannerItem != null){
			final boolean hasPromo = promo != null;
			bannerItem.setVisible(hasPromo);
			if(hasPromo){
				// The banner menu item's action view is used as an ImageView; Ion loads the banner
				// image into it in the background.
				ImageView promoView = (ImageView)MenuItemCompat.getActionView(bannerItem);
				Ion.with(promoView).load(promo.getBannerUrl());
				final String clickUrl = promo.getClickUrl();
				promoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty click URL makes the banner do nothing. A failure to start the
						// viewer, such as no app to handle the URL, is caught and printed.
						if(!TextUtils.isEmpty(clickUrl)){
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				});
			}
		}
	}
	/**
	 * Stores the term in the field, the memento and the title before the request, so later refresh
	 * and load-more calls reuse it.
	 */
	private void searchGifs(String keyword, int offset, int limit, boolean shouldClear) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("q", keyword);
		params.put("offset", offset);
		params.put("limit", limit);
		setSearchTerm(keyword);
		ParseCloud.callFunctionInBackground("search", params, new SearchResultCallBack(shouldClear));
	}

	/**
	 * Unlike searchGifs, this leaves searchTerm unchanged.
	 */
	private void loadFeaturedGifs(int offset, int limit, boolean shouldClear) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", limit);
		ParseCloud.callFunctionInBackground("featured", params, new TrendingResultCallBack(shouldClear));
	}

	/**
	 * Same flow as SearchResultCallBack, applied to the trending list and adapter.
	 */
	private class TrendingResultCallBack implements FunctionCallback<HashMap<String, Object>> {
		private boolean shouldClear;

		public TrendingResultCallBack(boolean shouldClear) {
			this.shouldClear = shouldClear;
		}

		@Override
		public void done(HashMap<String, Object> map, ParseException e) {
			trendingList.hideMoreProgress();

			if(e != null) {
				showError(e);
			} else {
				PromotionGifs result;
				try {
					// Convert the raw cloud response map into the model via a JSON round-trip
					Gson gson = new Gson();
					result = gson.fromJson(gson.toJson(map), PromotionGifs.class);
				} catch (Throwable t) {
					ErrorLogger.log(t);
					return;
				}
				if (result == null) {
					this.showError(null);
				} else {
					if(this.shouldClear) {
						trendingAdapter.clearImages();
					}
					updatePromo(result.getPromotion());
					showGifs(trendingAdapter, result.getGifs().getImages());
					if (selectedOffset > 0) {
						trendingList.getRecyclerView().getLayoutManager().scrollToPosition(selectedOffset);
						selectedOffset = -1;
					}
				}
			}
		}

		private void showError(Exception e) {
			if (!CommonUtils.isNetworkConnected(GifsPickerActivity.this)) {
				Toast.makeText(GifsPickerActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(GifsPickerActivity.this, R.string.default_error_msg, Toast.LENGTH_SHORT).show();
			}
			ErrorLogger.log(e);
		}
	}

	/**
	 * Acts only when trending is not already shown. With two children, showNext switches between
	 * them. The feed is fetched if empty, and the term is cleared so the title reads the search
	 * label.
	 */
	private void showTrending() {
		if (viewSwitcher.getCurrentView() != trendingList) {
			if(trendingAdapter.getItemCount() <= 0){
				loadFeaturedGifs(0, PAGE_SIZE, true);
			}
			viewSwitcher.showNext();
			setSearchTerm(null);
		}
	}

	/**
	 * Keeps the field, the memento and the activity title in step; a null or empty term shows the
	 * search label.
	 */
	private void setSearchTerm(String q) {
		searchTerm = q;
		Bundle state = memento.getState();
		state.putString("key_search_term", q);
		memento.setState(state);
		if (TextUtils.isEmpty(q)) {
			setTitle(R.string.search);
		} else {
			setTitle(q);
		}
	}

	private void showSearchList() {
		if (viewSwitcher.getCurrentView() != searchList) {
			viewSwitcher.showNext();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both adapters are created in onCreate, so both exist to release here.
		searchAdapter.release();
		trendingAdapter.release();
	}

	/**
	 * Returns the picked image, the current term and whether it came from the featured feed.
	 */
	@Override
	public void onImageClick(GifhyImage sticker) {
		Intent intent = new Intent();
		intent.putExtra("image_path", sticker);
		intent.putExtra("search_term", searchTerm);
		intent.putExtra("extra_is_trending_feed", viewSwitcher.getCurrentView() == trendingList);
		// Runs before the memento goes into the result, so the caller receives the current scroll
		// position.
		saveScrollPosition();
		intent.putExtra("key_memento", memento);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * The cast to LinearLayoutManager holds because both lists use GridLayoutManager, its
	 * subclass.
	 */
	private void saveScrollPosition() {
		Bundle state = memento.getState();
		SuperRecyclerView currentView = (SuperRecyclerView) viewSwitcher.getCurrentView();
		state.putInt("key_selected_offset", ((LinearLayoutManager) currentView.getRecyclerView().getLayoutManager())
		        .findFirstVisibleItemPosition());
		memento.setState(state);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.multiple_image_picker, menu);
		searchMenuItem = menu.findItem(R.id.menuitem_search);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTrending();
				// showTrending only loads when it switches views; this covers opening search while
				// trending is already shown but empty.
				if(trendingAdapter.getItemCount() <= 0) {
					loadFeaturedGifs(0, PAGE_SIZE, true);
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				boolean handled = false;
				// Blank submissions return false so SearchView keeps its default handling;
				// otherwise the field collapses and a fresh search replaces the list.
				if (!TextUtils.isEmpty(s)) {
					MenuItemCompat.collapseActionView(searchMenuItem);
					showSearchList();
					searchGifs(s, 0, PAGE_SIZE, true);
					handled = true;
				}
				return handled;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}
		});

		bannerItem = menu.findItem(R.id.menuitem_banner);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Up navigation cancels but still returns the memento with the current scroll position.
		if (android.R.id.home == item.getItemId()) {
			saveScrollPosition();
			setResult(RESULT_CANCELED, new Intent().putExtra("key_memento", memento));
			finish();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggles selection in the search adapter only, whichever list is shown.
		searchAdapter.toggleSelection(position);
	}

	@Override
	public void onBackPressed() {
		// Back from search results returns to the featured feed instead of closing the activity.
		if(viewSwitcher.getCurrentView() == searchList){
			showTrending();
		} else {
			super.onBackPressed();
		}
	}
}
