package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for content data model of frame type ({@link ObjectData.ContentType#Frame})<br>
 * A frame places its child objects ("LWFrames") one after another inside its border area,
 * side by side or one above the other ("LWLayoutDirection"). Each child takes its own size
 * along the layout direction and the frame's full size across it; the last child takes the rest
 * of the frame when {@link #adjustsBoundsOfLastChild()} says so.
 */
public class ObjectDataFrame extends ObjectData {

    protected List<ObjectData> mChildren;
    private LayoutDirection mLayoutDirection;

    public ObjectDataFrame(Map<String, Object> configuration, Map<String, Object> parameters, ObjectDataFactory factory) {
        super(configuration, parameters);

        // A missing or unknown direction falls back to Horizontal.
        mLayoutDirection = Utils.getEnumValue(LayoutDirection.class, (String) configuration.get(Consts.LayoutDirection));
        if (mLayoutDirection == null) {
            mLayoutDirection = LayoutDirection.Horizontal;
        }

        // children are sized against the inside of this frame
        Map<String, Object> childParameters = new HashMap<String, Object>(parameters);
        // Children see the frame's size less the border on both sides, never below 0: a 50 x 20
        // frame with a border of 3 gives 44 x 14.
        float border = getBorderArea(getTapeWidth());
        childParameters.put(Consts.ObjectParameterBaseWidth, Math.max(mContentSize.width - border * 2, 0.0f));
        childParameters.put(Consts.ObjectParameterBaseHeight, Math.max(mContentSize.height - border * 2, 0.0f));

        mChildren = new ArrayList<ObjectData>();
        List<Map<String, Object>> frames = (List<Map<String, Object>>) configuration.get(Consts.Frames);
        if (frames != null) {
            for (Map<String, Object> childConfiguration : frames) {
                // A configuration the factory returns null for is dropped and takes no place in
                // the layout.
                ObjectData child = factory.create(childConfiguration, childParameters);
                if (child != null) {
                    mChildren.add(child);
                }
            }
        }
    }

    /**
     * Draws the children, then the frame's own border over them.
     */
    @Override
    public void drawContent(Canvas canvas) {
        for (ObjectData child : mChildren) {
            child.drawContent(canvas);
        }
        super.drawContent(canvas);
    }

    @Override
    public void setPage(int page) {
        // the children's sizes must be known before this frame's
        for (ObjectData child : mChildren) {
            child.setPage(page);
        }
        super.setPage(page);
    }

    /**
     * @return the children's sizes added up along the layout direction, the largest across it,
     *         plus the border area on each side
     */
    @Override
    protected SizeF determineContentSize() {
        SizeF size = new SizeF();
        for (ObjectData child : mChildren) {
            SizeF childSize = child.getDeterminedContentSize();
            if (mLayoutDirection == LayoutDirection.Horizontal) {
                size.width += childSize.width;
                size.height = Math.max(size.height, childSize.height);
            } else {
                size.width = Math.max(size.width, childSize.width);
                size.height += childSize.height;
            }
        }
        float border = getBorderArea(getTapeWidth());
        // Example: horizontal children of 30 x 10 and 20 x 12 with a border of 2 give 54 x 16.
        size.width += border * 2;
        size.height += border * 2;
        return size;
    }

    @Override
    protected void setBounds(RectF bounds) {
        // The children are laid out in getContentBounds(), read only after super.setBounds has
        // run.
        super.setBounds(bounds);

        RectF area = getContentBounds();
        boolean horizontal = mLayoutDirection == LayoutDirection.Horizontal;
        float position = horizontal ? area.left : area.top;
        for (int i = 0; i < mChildren.size(); i++) {
            ObjectData child = mChildren.get(i);
            SizeF childSize = child.getDeterminedContentSize();
            // Earlier children keep their determined size along the layout direction, so children
            // adding up to more than the area reach past its end; only the last one can take the
            // rest.
            boolean fillRest = (i == mChildren.size() - 1) && adjustsBoundsOfLastChild();
            if (horizontal) {
                float right = fillRest ? area.right : position + childSize.width;
                child.setBounds(new RectF(position, area.top, right, area.bottom));
                position = right;
            } else {
                float bottom = fillRest ? area.bottom : position + childSize.height;
                child.setBounds(new RectF(area.left, position, area.right, bottom));
                position = bottom;
            }
        }
    }

    @Override
    protected void setParentDrawAreaType(DrawAreaType parentDrawAreaType) {
        super.setParentDrawAreaType(parentDrawAreaType);
        for (ObjectData child : mChildren) {
            // Children receive this frame's own drawAreaType, not parentDrawAreaType.
            child.setParentDrawAreaType(drawAreaType);
        }
    }

    /**
     * @return true when the last child is stretched to the end of the frame
     */
    protected boolean adjustsBoundsOfLastChild() {
        // Subclasses return false to keep the last child at its determined size.
        return true;
    }
}
