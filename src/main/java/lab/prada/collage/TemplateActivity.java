/*
 * Screen for choosing a collage template over a live camera preview that prefers the front camera.
 * Categories come from a bundled JSON resource. The first selection comes from the "key_category"
 * intent extra, or else the second category, and choosing a category fetches its templates through
 * the Parse Cloud function "templates" into the pager. Confirming downloads the current template's
 * structure with Ion and opens CamiActivity with it; a structure returned by CamiActivity is
 * cached so that back or home reopens the editor with it. Categories, templates, the cache and the
 * selection are kept in the saved state, and the activity listens on the event bus only while
 * resumed, to hear template preview taps.
 */
package lab.prada.collage;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cardinalblue.android.piccollage.model.gson.GsonFactory;
import com.androidquery.util.AQUtility;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraHostProvider;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.squareup.otto.Subscribe;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import lab.prada.collage.analytics.Analytics;
import lab.prada.collage.logging.ErrorLogger;
import lab.prada.collage.controller.ImageClientHolder;
import lab.prada.collage.model.CategoryResponse;
import lab.prada.collage.model.TemplatesResponse;
import lab.prada.collage.util.CommonUtils;
import lab.prada.collage.view.ConfirmDialogFragment;
import lab.prada.collage.view.adapter.CategoryAdapter;
import lab.prada.collage.view.adapter.TemplatePagerAdapter;

public class TemplateActivity extends BaseActivity implements CameraHostProvider, CategoryAdapter.CategoryListener {

    /**
     * Every CamiActivity launch uses this code; onActivityResult keys on it to pick up the
     * structure the editor returns.
     */
    private static final int REQUEST_CODE_EDIT = 100;

    private CameraView cameraView;
    private SimpleCameraHost cameraController;
    private RecyclerView categoryList;
    private CategoryAdapter categoryAdapter;
    private ViewPager templatePager;
    private TemplatePagerAdapter templateAdapter;
    /**
     * Kept so onSaveInstanceState can parcel them and recreation can skip reloading.
     */
    private CategoryResponse categories;
    private TemplatesResponse templates;
    /**
     * Structure string returned by CamiActivity; the next back or home press consumes it once and
     * then clears it.
     */
    private String cachedTemplateStruct;
    /**
     * The category now shown; the equality check in onCategorySelected uses it to ignore a repeat
     * selection.
     */
    private CategoryResponse.Category currentCategory;

    /**
     * Shows the previous arrow except on the first page and the next arrow except on the last.
     * With three templates, page 0 hides previous and page 2 hides next. It only runs on a page
     * change.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            findViewById(R.id.prev_template).setVisibility(position > 0 ? View.VISIBLE : View.GONE);
            if (templateAdapter != null) {
                findViewById(R.id.next_template).setVisibility(position < (templateAdapter.getCount() - 1) ?
                        View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    public CameraHost getCameraHost() {
        // Returns the same lazily created host every time.
        return getCameraController();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        // Toolbar
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_nav_close);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.template_title);

        // Camera Preview
        cameraView = (CameraView) findViewById(R.id.preview);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logCameraPreviewClick(TemplateActivity.this);
                // A tap on the preview opens the editor without any template.
                startActivityForResult(new Intent(TemplateActivity.this, CamiActivity.class), REQUEST_CODE_EDIT);
            }
        });

        // Template pager
        templatePager = (ViewPager) findViewById(R.id.viewpager);
        templateAdapter = new TemplatePagerAdapter(getSupportFragmentManager());
        templatePager.setAdapter(templateAdapter);

        // Category List
        categoryList = (RecyclerView) findViewById(R.id.category_list);
        categoryAdapter = new CategoryAdapter(this);
        findViewById(R.id.prev_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int currentIdx = templatePager.getCurrentItem();
                templatePager.setCurrentItem(currentIdx - 1);
            }
        });
        findViewById(R.id.next_template).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int currentIdx = templatePager.getCurrentItem();
                templatePager.setCurrentItem(currentIdx + 1);
            }
        });
        templatePager.addOnPageChangeListener(pageChangeListener);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryList.setLayoutManager(lm);
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setListener(this);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_CATEGORYS_RESULT)) {
                // restore categories
                categories = savedInstanceState.getParcelable(SAVED_CATEGORYS_RESULT);
                showCategories(categories);
            } else {
                // reload categories
                loadCategories();
            }
            if (savedInstanceState.containsKey(SAVED_TEMPLATES_RESULT)) {
                // restore templates
                templates = savedInstanceState.getParcelable(SAVED_TEMPLATES_RESULT);
                // Restores the pager straight from the parcelled response, without a network call.
                templateAdapter.setTemplates(templates.templates.items);
            }
            if (savedInstanceState.containsKey(SAVED_CACHE_TEMPLATE)) {
                cachedTemplateStruct = savedInstanceState.getString(SAVED_CACHE_TEMPLATE);
            }
            // currentCategory is still null here, so the equality check does not stop this. A
            // category without an id fetches its templates again.
            CategoryResponse.Category category = savedInstanceState.getParcelable(SAVED_CURRENT_CATE);
            if (category != null) {
                onCategorySelected(category);
            }
        } else if (CommonUtils.isNetworkConnected(this)) {
            // Posting delays the log until the view's message queue runs it, after onCreate has
            // returned.
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    Analytics.logTemplatePageShown(TemplateActivity.this);
                }
            });
        }

        // Runs on a fresh create only: the selection it schedules runs after onCreate, and would
        // replace a category restored above.
        if (savedInstanceState == null) {
            loadCategories();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (templatePager != null) {
            // Removes the listener that onCreate added.
            templatePager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    public void onCategorySelected(final CategoryResponse.Category category) {
        // Picking the current category again does nothing. A null currentCategory never matches,
        // so the first pick always goes through.
        if (category.equals(currentCategory)) {
            return;
        }
        currentCategory = category;
        // A category with an id gets no fetch: its template list and pager are emptied, and
        // confirmTemplate then opens the camera without a template.
        if (category.hasId()) {
            templates = null;
            templateAdapter.clearTemplates();
            categoryAdapter.notifyDataSetChanged();
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("category_id", category.id);
            // Template list for category_id is fetched in the background, and the answer comes
            // back through the callback.
            ParseCloud.callFunctionInBackground("templates", params, new FunctionCallback() {
                @Override
                public void done(Object r, Throwable throwable) {
                    // The Throwable overload casts its arguments and hands them to the
                    // ParseException overload, so both paths end in handleTemplates.
                    done((HashMap) r, (ParseException) throwable);
                }

                @Override
                public void done(Object r, ParseException e) {
                    handleTemplates((HashMap<String, ?>) r, e);
                }

                public void handleTemplates(HashMap<String, ?> r, ParseException e) {
                    if (e != null) {
                        // A failed fetch is only reported, so the pager keeps whatever it showed
                        // before.
                        ErrorLogger.report(e);
                    } else {
                        Gson gson = new Gson();
                        try {
                            // The map goes back to JSON so Gson can bind it to TemplatesResponse;
                            // any error here, including a null result or missing fields, is
                            // reported instead of thrown.
                            String json = gson.toJson(r);
                            TemplatesResponse result = gson.fromJson(json, TemplatesResponse.class);
                            templates = result;
                            templateAdapter.setTemplates(result.templates.items);
                            // Jumps back to the first template of the new list.
                            templatePager.setCurrentItem(0, true);
                        } catch (Throwable t) {
                            ErrorLogger.report(t);
                        }
                    }
                }
            });
            categoryAdapter.notifyDataSetChanged();
            // Scrolls the horizontal list so the selected category is in view.
            int idx = categoryAdapter.indexOfCategory(category);
            categoryList.scrollToPosition(idx);
        }
    }

    @Override
    public boolean isCategorySelected(CategoryResponse.Category category) {
        return category.equals(currentCategory);
    }

    private void loadCategories() {
        // Reads and parses the bundled categories JSON on the calling thread, before anything is
        // selected.
        Gson gson = GsonFactory.create(GsonFactory.Version.V5);
        InputStream is = getResources().openRawResource(R.raw.categories);
        String json = new String(AQUtility.toBytes(is));
        final CategoryResponse result = gson.fromJson(json, CategoryResponse.class);
        showCategories(result);
        // Running on the UI executor puts the selection on a later main-thread turn. The intent's
        // "key_category" wins; otherwise index 1, which needs at least two categories. An
        // exception here stays in the returned Task, which nothing reads.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Intent intent = getIntent();
                if (intent != null && intent.hasExtra("key_category")) {
                    CategoryResponse.Category cate = intent.getParcelableExtra("key_category");
                    onCategorySelected(cate);
                } else {
                    onCategorySelected(
                            result.categories.items.get(1)
                    );
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void showCategories(CategoryResponse result) {
        // Kept so onSaveInstanceState can parcel it.
        categories = result;
        categoryAdapter.setCategories(result.categories.items);
        categoryAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (cameraView != null) {
            cameraView.onResume();
            // Camera resume and preview here are paired with the camera pause in onPause.
            cameraView.startPreview();
        }

        // Paired with unregister in onPause, so bus events such as preview clicks are only
        // received while resumed.
        ImageClientHolder.getClient().register(this);

        if (!CommonUtils.isNetworkConnected(this)) {
            // Without a network connection the template picker is skipped and the editor opens
            // directly, on every resume.
            startActivityForResult(new Intent(this, CamiActivity.class), REQUEST_CODE_EDIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.onPause();
        }
        ImageClientHolder.getClient().unregister(this);
    }

    @Subscribe
    public void onClickTemplateEvent(TemplateFragment.PreviewClickEvent event) {
        Analytics.logTemplatePickerOpened(this);
        confirmTemplate("picker");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_template, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true; only unknown items fall through to the superclass.
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Analytics.logTemplateClose(this);
                // Home reopens the editor with the cached structure and clears it, so the next
                // press opens a blank editor instead.
                if (!TextUtils.isEmpty(cachedTemplateStruct)) {
                    Intent intent = new Intent(this, CamiActivity.class);
                    intent.putExtra("key_template_struct", cachedTemplateStruct);
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                    cachedTemplateStruct = null;
                } else {
                    Intent intent = new Intent(this, CamiActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_EDIT);
                }
                break;
            case R.id.action_confirm:
                confirmTemplate("done button");
                Analytics.logTemplateConfirm(this);
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // Back reopens the editor with the cached structure and clears it; it only finishes
        // normally when nothing is cached.
        if (!TextUtils.isEmpty(cachedTemplateStruct)) {
            Intent intent = new Intent(this, CamiActivity.class);
            intent.putExtra("key_template_struct", cachedTemplateStruct);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
            cachedTemplateStruct = null;
        } else {
            super.onBackPressed();
        }
    }

    private void confirmTemplate(final String from) {
        // Without a template-bearing category there is nothing to download, so the camera opens
        // directly.
        if (currentCategory == null || currentCategory.hasId()) {
            // no category to take a template from: open the camera without one
            Analytics.logCameraPreviewClick(this);
            startActivityForResult(new Intent(this, CamiActivity.class), REQUEST_CODE_EDIT);
        } else {
            // Confirms whichever pager page is showing; an IllegalArgumentException while fetching
            // or downloading it is reported and nothing is opened.
            final int position = templatePager.getCurrentItem();
            try {
                final TemplatesResponse.Template t = templateAdapter.getTemplate(position);
                downloadTemplate(this, t).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        // A failed or cancelled download is reported and nothing opens; the UI
                        // executor lets this call startActivityForResult.
                        if (task.isFaulted() || task.isCancelled()) {
                            ErrorLogger.report(task.getError());
                            return null;
                        }
                        String template = task.getResult();

                        Analytics.logTemplateUsed(TemplateActivity.this, t.name);
                        Analytics.logTemplateSource(TemplateActivity.this, from);

                        startActivityForResult(
                                new Intent(TemplateActivity.this, CamiActivity.class)
                                        .putExtra("key_template_struct", template),
                                REQUEST_CODE_EDIT
                        );
                        return null;
                    }

                }, Task.UI_THREAD_EXECUTOR);
            } catch (IllegalArgumentException e) {
                ErrorLogger.report(e);
            }
        }
    }

    private Task<String> downloadTemplate(Context ctx, TemplatesResponse.Template t) {
        // Wraps Ion's callback in a Bolts Task: an exception sets the error, and anything else
        // sets the result string.
        final Task<String>.TaskCompletionSource task = Task.create();
        ((Builders.Any.B) Ion.with(ctx)
                .load(t.structureFileUrl)).asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    task.setError(e);
                } else {
                    task.setResult(result);
                }
            }
        });
        return task.getTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_EDIT:
                if (resultCode == RESULT_OK) {
                    // Only RESULT_OK replaces the cache; other results leave any earlier structure
                    // in place.
                    cachedTemplateStruct = data.getStringExtra("key_template_struct");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    public SimpleCameraHost getCameraController() {
        // Created on first request and reused after that.
        if (cameraController == null) {
            cameraController = new TemplateCameraController(this);
        }
        return cameraController;
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate.
     */
    private static final String SAVED_CATEGORYS_RESULT = "saved_categorys_result";
    private static final String SAVED_TEMPLATES_RESULT = "saved_templates_result";
    private static final String SAVED_CACHE_TEMPLATE = "saved_cache_template";
    private static final String SAVED_CURRENT_CATE = "saved_current_cate";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each value is saved only when present, and onCreate checks containsKey for each. Missing
        // categories cause a reload from the resource.
        if (categories != null) {
            outState.putParcelable(SAVED_CATEGORYS_RESULT, categories);
        }
        if (templates != null) {
            outState.putParcelable(SAVED_TEMPLATES_RESULT, templates);
        }
        if (!TextUtils.isEmpty(cachedTemplateStruct)) {
            outState.putString(SAVED_CACHE_TEMPLATE, cachedTemplateStruct);
        }
        if (currentCategory != null) {
            outState.putParcelable(SAVED_CURRENT_CATE, currentCategory);
        }
    }

    private class TemplateCameraController extends SimpleCameraHost {

        /**
         * -1 means not yet resolved; the first getCameraId call resolves it.
         */
        private int cameraId = -1;

        public TemplateCameraController(Context _ctxt) {
            super(_ctxt);
        }

        // Prefers the front camera, falls back to the first one, -1 when there is none
        private void findFrontCameraId() {
            int result = -1;
            int cameraCount = Camera.getNumberOfCameras();

            if (cameraCount > 0) {
                result = Camera.CameraInfo.CAMERA_FACING_BACK;
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                for (int i = 0; i < cameraCount; i++) {
                    // Stops at the first front camera. For cameras [back, front] the result is 1.
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        result = i;
                        break;
                    }
                }
            }

            cameraId = result;
        }

        @Override
        public int getCameraId() {
            // This runs while cameraId is -1, so with no camera it searches again on each call;
            // the inherited frontFacing flag is set to true whenever it runs.
            if (cameraId == -1) {
                findFrontCameraId();
                frontFacing = true;
            }
            return cameraId;
        }

        @Override
        public void onCameraFail(CameraHost.FailureReason reason) {
            super.onCameraFail(reason);
            // Reports the failure and shows a dialog whose button finishes this activity.
            ErrorLogger.report(new Exception("Camera access failed"));
            ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance("Camera Access Failed",
                    getString(R.string.default_error_msg), getString(R.string.restart_app),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
            CommonUtils.showDialogSafely(TemplateActivity.this, dialog, "restart_app_dialog");
        }
    }
}
