/*
 * Stand-in for the Nebula Gallery widget's NoGroupRenderer (org.eclipse.nebula.widgets.gallery),
 * which no package registry serves. Draws a group's items as a grid, with no group title: cells
 * of the item size with a margin around them, as many columns as the gallery's width takes. In
 * each cell the item's image, scaled down to fit, above its text; a selected item on the
 * selection colour, an item without image as an empty frame.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class NoGroupRenderer {
	/** Space above a group's first row: none, as no title is drawn. */
	protected static final int OFFSET = 0;
	static final int MARGIN = 8;
	int itemWidth = 96, itemHeight = 96;

	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}

	/** Draws the items of group, placed at x, y, that lie in the clip. */
	public void draw(GC gc, GalleryItem group, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		// The renderer paints each cell itself, whereas Nebula's NoGroupRenderer hands each item
		// to the gallery's item renderer.
		int[] indexes = getVisibleItems(group, x, y, clipX, clipY, clipWidth, clipHeight, OFFSET);
		if (indexes == null) {
			return;
		}
		Display display = gc.getDevice() instanceof Display ? (Display) gc.getDevice() : Display.getCurrent();
		GalleryItem[] items = group.getItems();
		int width = group.gallery.getClientArea().width;
		int textHeight = gc.getFontMetrics().getHeight();
		for (int index : indexes) {
			GalleryItem item = items[index];
			Rectangle cell = getItemBounds(index, width, x, y);
			boolean selected = group.gallery.isSelected(item);
			if (selected) {
				gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_SELECTION));
				gc.fillRectangle(cell.x - MARGIN / 2, cell.y - MARGIN / 2, cell.width + MARGIN, cell.height + MARGIN);
			}
			int imageHeight = cell.height - textHeight;
			Image image = item.getImage();
			if (image != null) {
				Rectangle b = image.getBounds();
				double scale = Math.min(1.0, Math.min((double) cell.width / b.width, (double) imageHeight / b.height));
				int w = Math.max(1, (int) (b.width * scale)), h = Math.max(1, (int) (b.height * scale));
				gc.drawImage(image, 0, 0, b.width, b.height, cell.x + (cell.width - w) / 2, cell.y + (imageHeight - h) / 2, w, h);
			} else {
				gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				gc.drawRectangle(cell.x, cell.y, cell.width - 1, imageHeight - 1);
			}
			String text = item.getText();
			while (text.length() > 1 && gc.textExtent(text).x > cell.width) {
				text = text.substring(0, text.length() - 2) + "\u2026";
			}
			gc.setForeground(display.getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
			gc.drawText(text, cell.x + (cell.width - gc.textExtent(text).x) / 2, cell.y + imageHeight, true);
		}
	}

	/**
	 * The indexes of the group's items whose rows meet the clip, the grid starting offset below
	 * the group's place x, y; null when the group has no items.
	 */
	protected int[] getVisibleItems(GalleryItem group, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int offset) {
		int count = group.getItems().length;
		if (count == 0) {
			return null;
		}
		int columns = getColumns(group.gallery.getClientArea().width);
		int rowHeight = itemHeight + MARGIN;
		int first = Math.max(0, Math.floorDiv(clipY - y - offset - MARGIN, rowHeight)) * columns;
		int last = Math.min(count, (Math.floorDiv(clipY + clipHeight - y - offset, rowHeight) + 1) * columns);
		int[] indexes = new int[Math.max(0, last - first)];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = first + i;
		}
		return indexes;
	}

	public void dispose() {
	}

	int getColumns(int width) {
		return Math.max(1, (width - MARGIN) / (itemWidth + MARGIN));
	}

	/** The cell of the item at index, the group being at x, y in a gallery width wide. */
	Rectangle getItemBounds(int index, int width, int x, int y) {
		int columns = getColumns(width);
		return new Rectangle(x + MARGIN + (index % columns) * (itemWidth + MARGIN),
				y + OFFSET + MARGIN + (index / columns) * (itemHeight + MARGIN), itemWidth, itemHeight);
	}

	/** The height of the group's grid. */
	int getSize(GalleryItem group, int width) {
		int columns = getColumns(width);
		int rows = (group.getItems().length + columns - 1) / columns;
		return OFFSET + MARGIN + rows * (itemHeight + MARGIN);
	}
}
