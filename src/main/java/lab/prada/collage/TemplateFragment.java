/*
 * One template page in the template pager. It downloads the structure JSON named by the
 * "key_template_url" argument with Ion and passes it to a CollageController that draws the
 * preview. A tap on the preview mask posts a PreviewClickEvent on the shared bus, which
 * TemplateActivity subscribes to, and onDestroyView clears the controller.
 */
package lab.prada.collage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import lab.prada.collage.controller.CollageController;
import lab.prada.collage.controller.ImageClientHolder;
import lab.prada.collage.view.PhotoProtoView;

public class TemplateFragment extends Fragment {

    private CollageController previewController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template, container, false);
        previewController = new CollageController((PhotoProtoView) view.findViewById(R.id.frame));
        view.findViewById(R.id.preview_mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageClientHolder.getClient().post(new PreviewClickEvent());
            }
        });
        // Needs arguments to be set; without the url key the frame stays empty.
        if (getArguments().containsKey("key_template_url")) {
            String url = getArguments().getString("key_template_url");
            ((Builders.Any.B) Ion.with(this)
                    .load(url))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if (e == null) {
                                // A failed download is ignored and the preview stays blank.
                                previewController.loadMetadata(result);
                            }
                        }
                    });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (previewController != null) {
            // Guarded because the controller exists only once onCreateView has run.
            previewController.clearAll();
        }
    }

    public static class PreviewClickEvent {

    }

}
