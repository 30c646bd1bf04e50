/*
 * Shows and controls the reader's targeted decoding setting: an on/off switch in the options menu,
 * a two-row list for picking the small or normal window, a preview image of the chosen window, and
 * the image of the first read result with its target graphics drawn over it. The enabled and
 * window fields are the shared state read by the list adapter, the click listener and
 * updateControls. User actions do not write those fields; the switch and list clicks only ask the
 * host listener to change the reader. The host pushes the reader's state back through
 * setTargetDecodingEnabled and setTargetDecodingWindow, each of which redraws through
 * updateControls. On every resume the fragment asks the host for such a refresh.
 */
package com.solvilio.cmbsdktoolkit.targetdecoding;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.caverock.androidsvg.SVG;
import com.solvilio.cmbsdk.readerdevice.ReadResult;
import com.solvilio.cmbsdk.readerdevice.ReadResults;
import com.solvilio.cmbsdktoolkit.BaseFragment;
import com.solvilio.cmbsdktoolkit.R;
import com.solvilio.cmbsdktoolkit.util.CMBTKAlertDialog;

/**
 * A fragment for selecting the Target Decoding window.
 * <br>
 * <h2>Container Activities must implement:</h2>
 * {@link TargetDecodingFragmentListener}
 *
 * @see TargetDecodingWindow
 */
public class TargetDecodingFragment extends BaseFragment<TargetDecodingFragment.TargetDecodingFragmentListener> {

    /**
     * The alias for this fragment for logging purposes.
     */
    public static final String TAG = TargetDecodingFragment.class.getName();

    // Options menu reference
    private SwitchCompat onOffSwitch;

    // Widget references
    private ImageView previewView;
    /**
     * Shows the image of the latest read; the menu switch also shows or hides it directly.
     */
    private ImageView resultView;
    /**
     * Shown only for the custom window, which has no preview image of its own.
     */
    private TextView statusView;

    // Business objects
    private ListView optionsView;
    /**
     * Mirrors the reader's state as reported by the host; while false, list clicks are ignored and
     * showResultView does nothing.
     */
    private boolean enabled;
    /**
     * Last window reported by the host; it starts as CUSTOM_WINDOW, so neither list row is
     * highlighted until the host sends a preset.
     */
    private TargetDecodingWindow window;

    public TargetDecodingFragment() {
        this.window = TargetDecodingWindow.CUSTOM_WINDOW;
    }

    // region Helpers
    private BaseAdapter optionsAdapter = new BaseAdapter() {
        // Always two rows: row 0 is the small window and row 1 the normal window; the custom
        // window has no row.
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Reuses the recycled row view when the list passes one in, inflating only on first
            // use.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.cmbtk_target_decoding_item, parent, false);
            }

            TextView txt = view.findViewById(R.id.txtTargetItem);
            txt.setText(i == 0 ? R.string.cmbtk_title_target_small_window : R.string.cmbtk_title_target_normal_window);
            txt.setCompoundDrawablesWithIntrinsicBounds(i == 0 ? R.drawable.tg_small_icon : R.drawable.tg_normal_icon, 0, 0, 0);

            // A row is highlighted only while enabled and when its window matches the current one;
            // with CUSTOM_WINDOW both rows stay transparent.
            if (i == 0) {
                txt.setBackgroundResource(TargetDecodingFragment.this.enabled && window == TargetDecodingWindow.SMALL_WINDOW ? R.color.cmbtk_selectedBackgroundColor : android.R.color.transparent);
            } else if (i == 1) {
                txt.setBackgroundResource(TargetDecodingFragment.this.enabled && window == TargetDecodingWindow.NORMAL_WINDOW ? R.color.cmbtk_selectedBackgroundColor : android.R.color.transparent);
            }
            // Greys out the row text while targeted decoding is off.
            txt.setEnabled(TargetDecodingFragment.this.enabled);

            return view;
        }
    };

    private AdapterView.OnItemClickListener optionClickListener = new AdapterView.OnItemClickListener() {
        // Runs when OK is pressed in the custom-window warning; position 0 sends SMALL_WINDOW and
        // any other position sends NORMAL_WINDOW.
        private void confirmWindowChange(int position, DialogInterface dialogInterface, int i) {
            if (host != null) {
                ((TargetDecodingFragmentListener) host).setReaderTargetDecodingWindow(position == 0 ? TargetDecodingWindow.SMALL_WINDOW : TargetDecodingWindow.NORMAL_WINDOW);
            }
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            // Ignores clicks while disabled, matching the greyed-out rows.
            if (!enabled) {
                return;
            }

            // From a preset window the choice goes straight to the host, even if the clicked row
            // is already selected. From the custom window a warning dialog appears first, and only
            // its OK button forwards the choice; no cancel action is passed.
            if (window == TargetDecodingWindow.SMALL_WINDOW || window == TargetDecodingWindow.NORMAL_WINDOW) {
                if (host != null) {
                    ((TargetDecodingFragmentListener) host).setReaderTargetDecodingWindow(position == 0 ? TargetDecodingWindow.SMALL_WINDOW : TargetDecodingWindow.NORMAL_WINDOW);
                }
            } else {
                CMBTKAlertDialog.showCustomDialog(getActivity(), null, getActivity().getString(R.string.cmbtk_target_decoding_custom_warning), getActivity().getString(R.string.cmbtk_dialog_ok), (dialogInterface, i) -> this.confirmWindowChange(position, dialogInterface, i), getActivity().getString(R.string.cmbtk_dialog_cancel), null);
            }
        }
    };

    /**
     * Redraws everything from enabled and window. It reads previewView, statusView and optionsView
     * without null checks, so it may run only after onCreateView has created them. onOffSwitch is
     * checked because it exists only once the options menu has been built.
     */
    private void updateControls() {
        if (this.onOffSwitch != null) onOffSwitch.setChecked(this.enabled);
        // In this branch resultView is left as it is.
        if (!this.enabled) { // if target decoding is disabled, show window off image and hide the status text
            previewView.setImageResource(R.drawable.tg_off);
            previewView.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
        } else { // if target decoding is enabled, show window image based on selected window and hide result view
            // window must not be null here, as a switch on a null enum throws
            // NullPointerException.
            switch (window) {
                case SMALL_WINDOW:
                    previewView.setImageResource(R.drawable.tg_small);
                    previewView.setVisibility(View.VISIBLE);
                    resultView.setVisibility(View.INVISIBLE);
                    statusView.setVisibility(View.GONE);
                    break;
                case NORMAL_WINDOW:
                    previewView.setImageResource(R.drawable.tg_normal);
                    previewView.setVisibility(View.VISIBLE);
                    resultView.setVisibility(View.INVISIBLE);
                    statusView.setVisibility(View.GONE);
                    break;
                // With no preview image for a custom window, the preview is hidden and the status
                // text explains the state instead.
                case CUSTOM_WINDOW:
                    previewView.setVisibility(View.INVISIBLE);
                    resultView.setVisibility(View.INVISIBLE);
                    statusView.setText(R.string.cmbtk_target_decoding_custom);
                    statusView.setVisibility(View.VISIBLE);
            }
        }
        // Makes the list call getView again, so the row highlights and enabled state follow the
        // new fields.
        optionsAdapter.notifyDataSetChanged();
        optionsView.setEnabled(this.enabled);
    }

    /**
     * Marks up the SVG so every opening g tag with stroke="#FFFF00" gains a stroke width, e.g. <g
     * stroke="#FFFF00"> becomes <g stroke="#FFFF00" stroke-width="8">, then draws it over a copy
     * of the bitmap.
     */
    private Bitmap renderTargetOverlay(String svgData, Bitmap bitmap) {
        try {
            // draw the yellow target groups with a stroke width of 8 so they are easy to see
            svgData = svgData.replaceAll("(<g [^>]*stroke=\"#FFFF00\"[^>]*)(>)", "$1 stroke-width=\"8\"$2");
            SVG svg = SVG.getFromString(svgData);
            float height = bitmap.getHeight();
            float width = bitmap.getWidth();
            // Sizes the SVG document to the bitmap's pixel dimensions so the graphics render
            // across the whole image.
            svg.setDocumentHeight(height);
            svg.setDocumentWidth(width);
            // Canvas needs a mutable bitmap, and drawing on a copy leaves the result's own image
            // unchanged.
            Bitmap bitmapResult = bitmap.copy(bitmap.getConfig(), true);
            Canvas svgCanvas = new Canvas(bitmapResult);
            svg.renderToCanvas(svgCanvas);
            return bitmapResult;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }
    // endregion

    public static TargetDecodingFragment newInstance() {
        return new TargetDecodingFragment();
    }

    // region LifeCycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time if the host lacks the listener, since later code casts host to it.
        if (!(this.host instanceof TargetDecodingFragmentListener)) {
            throw new RuntimeException(this.host + " must implement " + TargetDecodingFragmentListener.class);
        }
        this.setToolbarConfiguration(true, getString(R.string.cmbtk_settings_target_decoding));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items so only this fragment's menu entries are shown.
        menu.clear();

        inflater.inflate(R.menu.cmbtk_target_decoding_menu, menu);

        MenuItem targetDecodingOnOff = menu.findItem(R.id.action_target_decoding_onoff);
        // Kept so updateControls can keep the switch in step with later host updates.
        this.onOffSwitch = (SwitchCompat) targetDecodingOnOff.getActionView();
        onOffSwitch.setChecked(this.enabled);
        onOffSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result visibility follows the switch at once, but enabled itself changes only
                // when the host calls setTargetDecodingEnabled.
                if (onOffSwitch.isChecked()) {
                    resultView.setVisibility(View.VISIBLE);
                } else {
                    resultView.setVisibility(View.INVISIBLE);
                }

                if (host != null) {
                    ((TargetDecodingFragmentListener) host).setReaderTargetDecoding(onOffSwitch.isChecked());
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cmbtk_fragment_target_decoding, container, false);

        // find referenced views
        this.previewView = rootView.findViewById(R.id.ivPreview);
        // The vpResults view is bound as an ImageView and receives the rendered read image.
        this.resultView = rootView.findViewById(R.id.vpResults);
        this.statusView = rootView.findViewById(R.id.tvStatus);
        this.optionsView = rootView.findViewById(R.id.lvOptions);

        optionsView.setAdapter(optionsAdapter);
        optionsView.setOnItemClickListener(optionClickListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host is expected to answer by calling the setters, which redraw the screen.
        if (host != null) {
            ((TargetDecodingFragmentListener) host).requestTargetDecodingRefresh();
        }
    }

    // endregion

    /**
     * Sets the target decoding enabled state.
     *
     * @param val The target decoding enabled state.
     */
    public void setTargetDecodingEnabled(boolean val) {
        // Like every caller of updateControls, this must run only after onCreateView.
        this.enabled = val;
        updateControls();
    }

    /**
     * Sets the targeted decoding window.
     *
     * @param val The targeted decoding window.
     */
    public void setTargetDecodingWindow(TargetDecodingWindow val) {
        // A null window would fail in the switch inside updateControls.
        this.window = val;
        updateControls();
    }

    /**
     * Shows the image of the first read result.
     */
    public void showResultView(ReadResults readResults) {
        // nothing to show without results or while target decoding is disabled
        if (readResults == null || readResults.getCount() == 0 || !this.enabled) {
            return;
        }

        // Only the first result in the collection is shown.
        ReadResult lastResult = readResults.getResultAt(0);

        Bitmap img = lastResult.getImage();
        // A recycled bitmap can't be drawn, so it is skipped.
        if (img != null && !img.isRecycled()) {
            if (lastResult.getImageGraphics() != null) {
                Bitmap renderedImage = renderTargetOverlay(lastResult.getImageGraphics(), img);
                resultView.setImageBitmap(renderedImage);

            } else {
                resultView.setImageBitmap(img);
            }
        }

        // The view is shown even without a usable image, in which case it keeps whatever bitmap it
        // had before.
        resultView.setVisibility(View.VISIBLE);
    }


    /**
     * Defines the interface (callback) that must be implemented by the activity that hosts this fragment in order to receive events from it.
     */
    public interface TargetDecodingFragmentListener {
        /**
         * Asks the host to push the current state back through setTargetDecodingEnabled and
         * setTargetDecodingWindow.
         */
        void requestTargetDecodingRefresh();

        /**
         * Receives the switch's new checked state.
         */
        void setReaderTargetDecoding(boolean enabled);

        /**
         * This fragment only ever sends SMALL_WINDOW or NORMAL_WINDOW.
         */
        void setReaderTargetDecodingWindow(TargetDecodingWindow window);
    }
}
