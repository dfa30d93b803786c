/*
 * Reruns the owning ImageSearch's doSearch on every calendar date change, wrapping any Throwable,
 * including errors, in a RuntimeException.
 */
import org.vafada.swtcalendar.SWTCalendarEvent;
import org.vafada.swtcalendar.SWTCalendarListener;

class ImageSearchDateListener implements SWTCalendarListener {
    final ImageSearch owner;
    ImageSearchDateListener(ImageSearch _owner){
        owner = _owner;
    }
    @Override
    public void dateChanged(SWTCalendarEvent e) {
        try {
            owner.doSearch();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

}
