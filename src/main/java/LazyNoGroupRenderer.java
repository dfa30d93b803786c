/*
 * Gallery group renderer that keeps native images only for visible items. Each draw asks which
 * item indexes are visible and rebuilds images for visible items from ImageData saved in
 * galleryItemToImageData. Images of items that are no longer visible are turned back into saved
 * ImageData and disposed. The map is the only state shared between draws, and it is cleared on
 * dispose.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.nebula.widgets.gallery.NoGroupRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Listener;

public class LazyNoGroupRenderer
	extends NoGroupRenderer
{
	private Map<GalleryItem, ImageData> galleryItemToImageData;

	public LazyNoGroupRenderer() {
		galleryItemToImageData = new HashMap<GalleryItem, ImageData>();
	}

	public void draw(GC gc, GalleryItem group, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
		// A null result means visibility is unknown, so the group is drawn without loading or
		// unloading any image. The sort is needed for the binary search in step 2.
		int[] indexes = getVisibleItems(group, x, y, clipX, clipY, clipWidth, clipHeight, OFFSET);
		if(indexes == null) {
			super.draw(gc, group, x, y, clipX, clipY, clipWidth, clipHeight);
			return;
		}
		Arrays.sort(indexes);
		GalleryItem allItems[] = group.getItems();
		Device device = gc.getDevice();

		// 1. Create any images that need to be created.
		for(int i = 0; i < indexes.length; i++) {
			int index = indexes[i];
			if(index >= allItems.length)
				continue;
			GalleryItem gitem = allItems[index];
			if(gitem == null)
				continue;
			if(gitem.getImage() != null)
				continue;
			ImageData cachedData = galleryItemToImageData.get(gitem);
			if(cachedData != null) {
				// The restored image is disposed together with its item, and its saved data is
				// dropped because the item now holds a live image.
				final Image image = new Image(device, cachedData);
				gitem.addDisposeListener(new DisposeListener() {

					public void widgetDisposed(DisposeEvent e) {
						if(!image.isDisposed())
							image.dispose();
					}

				});
				gitem.setImageNoRedraw(image);
				galleryItemToImageData.remove(gitem);
			}
		}

		// 2. Dispose any images that no longer need to be visible.
		for(int i = 0; i < allItems.length; i++) {
			GalleryItem item = allItems[i];
			if(item == null)
				continue;
			Image image = item.getImage();
			if(image == null)
				continue;
			Listener disposeListeners[] = item.getListeners(SWT.Dispose);
			// Only images on items with a dispose listener are unloaded, and images for which
			// Util.isCachedImage is true are skipped.
			if(disposeListeners.length == 0)
				continue;
			if(Arrays.binarySearch(indexes, i) >= 0)
				continue;
			if(Util.isCachedImage(image)) {
				continue;
			} else {
				galleryItemToImageData.put(item, image.getImageData());
				image.dispose();
				item.setImageNoRedraw(null);
			}
		}

		super.draw(gc, group, x, y, clipX, clipY, clipWidth, clipHeight);
	}

	public void dispose() {
		super.dispose();
		galleryItemToImageData.clear();
	}
}
