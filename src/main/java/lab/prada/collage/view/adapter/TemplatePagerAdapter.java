/*
 * Supplies ViewPager pages as TemplateFragments, one per template. Each fragment receives its
 * template's structure file URL in its arguments under "key_template_url". setTemplates and
 * clearTemplates replace the backing list and then notify the pager. Because getItemPosition
 * returns POSITION_NONE, the pager then drops and rebuilds every page from the new list.
 */
package lab.prada.collage.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lab.prada.collage.TemplateFragment;
import lab.prada.collage.model.TemplatesResponse;

public class TemplatePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Each single call on this list is synchronized. A size check followed by get, as in
     * createFragment, is still two separate calls.
     */
    private List<TemplatesResponse.Template> templates
            = Collections.synchronizedList(new ArrayList<TemplatesResponse.Template>());

    public TemplatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    public TemplateFragment createFragment(int position) {
        TemplateFragment fragment = new TemplateFragment();
        Bundle bundle = new Bundle();
        // For a position at or past the list size, the fragment is returned with no arguments at
        // all.
        if (position < templates.size()) {
            bundle.putString("key_template_url", templates.get(position).structureFileUrl);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    // Forces all pages to be recreated when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    public void setTemplates(List<TemplatesResponse.Template> templates) {
        // Clears and re-adds the caller's elements so the backing list keeps its synchronized
        // wrapper.
        this.templates.clear();
        for (TemplatesResponse.Template t : templates) {
            this.templates.add(t);
        }
        notifyDataSetChanged();
    }

    public void clearTemplates() {
        templates.clear();
        notifyDataSetChanged();
    }

    public TemplatesResponse.Template getTemplate(int position) {
        // For example, position 3 with 3 templates throws here. A negative position falls through
        // to List.get, which throws IndexOutOfBoundsException.
        if (position >= templates.size()) {
            throw new IllegalArgumentException("template size is under position " + templates.size() + " vs " + position);
        }

        return templates.get(position);
    }
}
