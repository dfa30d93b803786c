/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no
 * package registry serves. A scrolling canvas whose groups (top-level GalleryItems) are drawn
 * one below the other by the group renderer as grids of their items. A click selects an item,
 * Ctrl+click adds or removes one (with SWT.MULTI); each change sends SWT.Selection. Disposing
 * the gallery disposes its items and its renderer.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

public class Gallery extends Canvas {
	final List<GalleryItem> items = new ArrayList<GalleryItem>();
	final List<GalleryItem> selection = new ArrayList<GalleryItem>();
	private NoGroupRenderer groupRenderer = new NoGroupRenderer();

	public Gallery(Composite parent, int style) {
		// This stub always adds a vertical scroll bar and handles no keys, whereas Nebula's
		// Gallery honours SWT.H_SCROLL and moves the selection with the arrow keys.
		super(parent, style | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
		addListener(SWT.Paint, e -> {
			e.gc.setBackground(getBackground());
			e.gc.fillRectangle(e.x, e.y, e.width, e.height);
			int y = -getVerticalBar().getSelection();
			for (GalleryItem group : getItems()) {
				groupRenderer.draw(e.gc, group, 0, y, e.x, e.y, e.width, e.height);
				y += groupRenderer.getSize(group, getClientArea().width);
			}
		});
		addListener(SWT.Resize, e -> updateScrollBar());
		getVerticalBar().addListener(SWT.Selection, e -> redraw());
		addListener(SWT.MouseDown, e -> {
			GalleryItem clicked = getItem(e.x, e.y);
			// Shift+click does not select a range here, as it does in Nebula's Gallery.
			if ((e.stateMask & SWT.MOD1) == 0 || (getStyle() & SWT.MULTI) == 0) {
				selection.clear();
			}
			if (clicked != null && !selection.remove(clicked)) {
				selection.add(clicked);
			}
			redraw();
			Event changed = new Event();
			changed.item = clicked;
			notifyListeners(SWT.Selection, changed);
		});
		addListener(SWT.Dispose, e -> {
			for (GalleryItem group : getItems()) {
				for (GalleryItem item : group.getItems()) {
					item.dispose();
				}
				group.dispose();
			}
			groupRenderer.dispose();
		});
	}

	public void setGroupRenderer(NoGroupRenderer renderer) {
		groupRenderer = renderer;
		updateScrollBar();
	}

	public GalleryItem[] getItems() {
		return items.toArray(new GalleryItem[0]);
	}

	public GalleryItem[] getSelection() {
		return selection.toArray(new GalleryItem[0]);
	}

	/** Redraws the gallery where the item may be. */
	public void redraw(GalleryItem item) {
		if (!isDisposed()) {
			// The whole canvas is redrawn, whereas Nebula redraws only the item's bounds.
			redraw();
		}
	}

	boolean isSelected(GalleryItem item) {
		return selection.contains(item);
	}

	/** The item at a point of the canvas, or null. */
	private GalleryItem getItem(int x, int y) {
		int groupY = -getVerticalBar().getSelection();
		int width = getClientArea().width;
		for (GalleryItem group : getItems()) {
			GalleryItem[] children = group.getItems();
			for (int i = 0; i < children.length; i++) {
				if (groupRenderer.getItemBounds(i, width, 0, groupY).contains(x, y)) {
					return children[i];
				}
			}
			groupY += groupRenderer.getSize(group, width);
		}
		return null;
	}

	/** Sets the scroll bar to the height of every group. */
	void updateScrollBar() {
		if (isDisposed()) {
			return;
		}
		Rectangle area = getClientArea();
		int height = 0;
		for (GalleryItem group : getItems()) {
			height += groupRenderer.getSize(group, area.width);
		}
		ScrollBar bar = getVerticalBar();
		bar.setValues(Math.min(bar.getSelection(), Math.max(0, height - area.height)), 0, Math.max(height, 1),
				Math.max(1, Math.min(area.height, height)), groupRenderer.itemHeight / 4 + 1, Math.max(1, area.height));
		redraw();
	}
}
