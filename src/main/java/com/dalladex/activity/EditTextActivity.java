/*
 * Lets the user place and style one text bubble over an image clip, then returns the edited text
 * to the caller. The clip arrives as a serializable extra, and onCreate seeds the editor either
 * from the clip's first saved TextInfo or from a default bubble. The bubble thumbnails, the bold
 * and shadow switches and the palette each change the first bubble held by the editor. Tapping a
 * bubble opens a floating input whose confirmed text is written into that bubble. Submit returns
 * the editor's text infos under RESULT_KEY_TEXT_INFOS.
 */
package com.dalladex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telretra.view.Palette;
import com.telretra.view.Switch;
import com.dalladex.R;
import com.dalladex.DallaDexActivity;
import com.dalladex.edit.Bubbles;
import com.dalladex.service.ConvertParameters;
import com.dalladex.view.ImageClipTextEditor;
import com.dalladex.view.ImageTextEditor;
import com.dalladex.view.TextBubble;

@DallaDexActivity(layout = R.layout.activity_edit_text, title = R.string.title_edit_text, flag = TopBarViewCreator.FLAG_BACK | TopBarViewCreator.FLAG_SUBMIT)
public class EditTextActivity extends FloatingInputActivity implements
        ImageTextEditor.OnTextBubbleClickListener {

    public static final String INTENT_KEY_IMAGE_CLIP = "ic";
    public static final String RESULT_KEY_TEXT_INFOS = "ti";

    private static final int SUB_MENU_BUBBLES = 1;
    private static final int SUB_MENU_STYLES = 2;

    private ConvertParameters.ImageClip mImageClip;
    private ImageClipTextEditor mImageTextEditor;
    private View mMenuBubbles;
    private View mMenuStyles;
    private Switch mBoldSwitch;
    private ImageView mSampleColor;
    private Switch mShadowSwitch;
    /**
     * View id of the highlighted bubble thumbnail; 0 means none is highlighted yet, which
     * selectBubbleView relies on.
     */
    private int mSelectedBubbleViewId;

    private Palette mPalette;

    /**
     * The bubble the open floating input is editing; set on a bubble tap and cleared on confirm or
     * cancel.
     */
    private TextBubble mEditingTextBubble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, because the clip is dereferenced below without a null check.
        mImageClip = (ConvertParameters.ImageClip) getIntent().getSerializableExtra(INTENT_KEY_IMAGE_CLIP);
        mImageTextEditor = (ImageClipTextEditor) findViewById(R.id.text_editor);
        mMenuBubbles = findViewById(R.id.bubbles);
        mMenuStyles = findViewById(R.id.styles);
        mBoldSwitch = (Switch)findViewById(R.id.switch_bold);
        mShadowSwitch = (Switch)findViewById(R.id.switch_shadow);
        mPalette = (Palette)findViewById(R.id.palette);
        mSampleColor = (ImageView)findViewById(R.id.color_sample);
        MainMenuListener mainMenuListener = new MainMenuListener();
        findViewById(R.id.btn_bubble).setOnClickListener(mainMenuListener);
        findViewById(R.id.btn_style).setOnClickListener(mainMenuListener);
        BubbleMenuListener bubbleMenuListener = new BubbleMenuListener();
        findViewById(R.id.bubble_none).setOnClickListener(bubbleMenuListener);
        findViewById(R.id.bubble1).setOnClickListener(bubbleMenuListener);
        findViewById(R.id.bubble2).setOnClickListener(bubbleMenuListener);
        findViewById(R.id.bubble3).setOnClickListener(bubbleMenuListener);
        findViewById(R.id.bubble4).setOnClickListener(bubbleMenuListener);
        findViewById(R.id.bubble5).setOnClickListener(bubbleMenuListener);
        findViewById(R.id.bubble6).setOnClickListener(bubbleMenuListener);
        mBoldSwitch.setOnCheckedChangedListener(new SwitchListener());
        mShadowSwitch.setOnCheckedChangedListener(new SwitchListener());
        mPalette.setOnColorChosenListener(new TextColorListener());
        mImageTextEditor.setOnTextBubbleClickListener(this);
        mImageTextEditor.setImageClip(mImageClip);
        // Only the first saved TextInfo is loaded. The switches and color sample are set from it
        // before selectBubbleView runs, which finds that bubble already in the editor and only
        // reassigns its shape.
        ConvertParameters.ImageClip.TextInfo[] infos = mImageClip.getTextInfos();
        if(infos != null && infos.length > 0){
            TextBubble tb = TextBubble.fromTextInfo(infos[0]);
            mImageTextEditor.addTextBubble(tb);
            mBoldSwitch.setChecked(tb.isBold());
            mShadowSwitch.setChecked(tb.isShadow());
            mSampleColor.setImageDrawable(new ColorDrawable(tb.getColor()));
            // The thumbnail's view id equals the bubble's thumb resource id, which is how the
            // saved shape is turned back into a highlighted view.
            selectBubbleView(findViewById(tb.getBubble().getThumbResourceId()));
        }else{
            // With no saved text, the sample starts black, and onBubbleSelected reads that color
            // from it to style the new bubble.
            mSampleColor.setImageDrawable(new ColorDrawable(Color.BLACK));
            // Creates the default bubble first, so the selectBubbleView call below finds it and
            // only sets its shape instead of building a second one.
            onBubbleSelected(Bubbles.NONE);
            selectBubbleView(findViewById(R.id.bubble_none));
        }
        showSubMenu(SUB_MENU_BUBBLES);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The editor is released only after the activity's own teardown.
        mImageTextEditor.dispose();
    }

    @Override
    protected boolean onBack() {
        finish();
        return true;
    }

    @Override
    protected void onSubmit() {
        Intent data = new Intent();
        data.putExtra(RESULT_KEY_TEXT_INFOS, mImageTextEditor.getTextInfos());
        setResult(RESULT_OK, data);
        finish();
    }

    private void onEditBubble() {
        showSubMenu(SUB_MENU_BUBBLES);
    }

    private void onEditFontStyle() {
        showSubMenu(SUB_MENU_STYLES);
    }

    @Override
    public void onTextBubbleClicked(TextBubble bubble) {
        // Remembered so the text typed in the floating input can be routed back to this bubble.
        mEditingTextBubble = bubble;
        showFloatingInput(R.layout.floating_input);
    }

    @Override
    protected void onEditTextConfirmed(String text) {
        if(mEditingTextBubble != null){
            mEditingTextBubble.setText(text);
            mEditingTextBubble = null;
        }
    }

    @Override
    protected void onEditTextCanceled() {
        mEditingTextBubble = null;
    }

    /**
     * Clicking the already highlighted thumbnail does nothing, so the bubble is not restyled
     * twice. Otherwise the old thumbnail is looked up inside the bubbles menu and unhighlighted,
     * and the new view id is mapped to a shape with Bubbles.fromResourceId.
     */
    private void selectBubbleView(View v){
        int clicked = v.getId();
        if(mSelectedBubbleViewId != clicked){
            if(mSelectedBubbleViewId > 0){
                mMenuBubbles.findViewById(mSelectedBubbleViewId).setSelected(false);
            }
            mSelectedBubbleViewId = clicked;
            v.setSelected(true);
            onBubbleSelected(Bubbles.fromResourceId(mSelectedBubbleViewId));
        }
    }

    /**
     * If the editor already holds a bubble, only its shape changes, which keeps its text and
     * style. Otherwise a fresh bubble takes bold, shadow and color from the current switches and
     * color sample and replaces whatever the editor holds. The tb object is built on both paths
     * but used only on the second.
     */
    private void onBubbleSelected(Bubbles bubble){
        TextBubble tb = new TextBubble(bubble, true);
        TextBubble[] oldBubbles = mImageTextEditor.getTextBubbles();
        if(oldBubbles.length > 0){
            oldBubbles[0].setBubble(bubble);
        }else{
            tb.setBold(mBoldSwitch.isChecked());
            tb.setShadow(mShadowSwitch.isChecked());
            Drawable d = mSampleColor.getDrawable();
            // A ColorDrawable is only present if a color was set on the sample; otherwise the
            // bubble keeps its default color.
            if(d instanceof ColorDrawable){
                tb.setColor(((ColorDrawable)d).getColor());
            }
            mImageTextEditor.removeAllTextBubble();
            mImageTextEditor.addTextBubble(tb);
        }
    }

    /**
     * With no bubble in the editor the change is dropped, although the switch keeps its state for
     * the next bubble built in onBubbleSelected.
     */
    private void onTextBoldChanged(boolean bold){
        TextBubble[] oldBubbles = mImageTextEditor.getTextBubbles();
        if(oldBubbles.length > 0){
            oldBubbles[0].setBold(bold);
        }
    }

    private void onTextShadowChanged(boolean shadow){
        TextBubble[] oldBubbles = mImageTextEditor.getTextBubbles();
        if(oldBubbles.length > 0){
            oldBubbles[0].setShadow(shadow);
        }
    }

    private void onTextColorChanged(int color){
        // The sample is updated even when no bubble exists, so a bubble created later in
        // onBubbleSelected picks up this color.
        mSampleColor.setImageDrawable(new ColorDrawable(color));
        TextBubble[] oldBubbles = mImageTextEditor.getTextBubbles();
        if(oldBubbles.length > 0){
            oldBubbles[0].setColor(color);
        }
    }

    /**
     * Hidden menus use INVISIBLE, so both keep their layout space; an unknown menu value leaves
     * visibility as it is.
     */
    private void showSubMenu(int menu){
        switch (menu) {
        case SUB_MENU_BUBBLES:
            mMenuBubbles.setVisibility(View.VISIBLE);
            mMenuStyles.setVisibility(View.INVISIBLE);
            break;

        case SUB_MENU_STYLES:
            mMenuBubbles.setVisibility(View.INVISIBLE);
            mMenuStyles.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Shared by all seven bubble thumbnails, which are told apart by view id in selectBubbleView.
     */
    private class BubbleMenuListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            selectBubbleView(v);
        }

    }

    /**
     * Keeps its own highlighted tab, which starts as null, so the first click on either tab always
     * switches menus and a repeated click on the same tab does nothing.
     */
    private class MainMenuListener implements View.OnClickListener{

        private View mSelected;

        @Override
        public void onClick(View v) {
            if(mSelected != v){
                if(mSelected != null){
                    mSelected.setSelected(false);
                }
                mSelected = v;
                v.setSelected(true);
                switch (v.getId()) {
                case R.id.btn_bubble:
                    onEditBubble();
                    break;

                case R.id.btn_style:
                    onEditFontStyle();
                    break;
                }
            }
        }

    }

    /**
     * One instance per switch; the switch's view id decides whether bold or shadow changes.
     */
    private class SwitchListener implements Switch.OnCheckedChangedListener{

        @Override
        public void onCheckedChanged(Switch s, boolean isChecked) {
            switch (s.getId()) {
            case R.id.switch_bold:
                onTextBoldChanged(isChecked);
                break;

            case R.id.switch_shadow:
                onTextShadowChanged(isChecked);
                break;
            }
        }

    }

    private class TextColorListener implements Palette.OnColorChosenListener{

        @Override
        public void onColorChosen(int color) {
            onTextColorChanged(color);
        }

    }
}
