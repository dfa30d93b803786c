/*
 * Stand-in for the Nebula Gallery widget's GalleryItem (org.eclipse.nebula.widgets.gallery),
 * which no package registry serves. An item of a Gallery: a top-level item is a group, whose
 * items are the gallery's cells. Holds an image and a text; setImageNoRedraw changes the image
 * without asking the gallery to redraw, for renderers that swap images while they draw.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Item;

/**
 * Disposing an item here leaves it in its parent's list, whereas Nebula's GalleryItem removes
 * itself from its parent when disposed.
 */
public class GalleryItem extends Item {
	final Gallery gallery;
	final List<GalleryItem> items = new ArrayList<GalleryItem>();

	/** A group of the gallery. */
	public GalleryItem(Gallery parent, int style) {
		super(parent, style);
		gallery = parent;
		parent.items.add(this);
	}

	/** An item of the group. */
	public GalleryItem(GalleryItem parent, int style) {
		super(parent, style);
		gallery = parent.gallery;
		parent.items.add(this);
		gallery.updateScrollBar();
	}

	@Override
	protected void checkSubclass() {
	}

	public GalleryItem[] getItems() {
		return items.toArray(new GalleryItem[0]);
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		gallery.redraw(this);
	}

	public void setImageNoRedraw(Image image) {
		super.setImage(image);
	}
}
