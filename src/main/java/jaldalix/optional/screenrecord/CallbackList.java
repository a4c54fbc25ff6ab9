package jaldalix.optional.screenrecord;

import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Copy-on-write callback list: dispatch iterates over one fixed and immutable snapshot of the
 * backing list, so modifications during iteration do not affect the current dispatch.
 */
public class CallbackList<T> {
  public static interface Action<T> { void action(T cb); }

  protected List<T> items = new ArrayList<>();

  /**
   * Swaps in a new unmodifiable list instead of mutating, so a dispatch holding the old list is
   * unaffected. Duplicates are kept.
   */
  public void add(T cb) {
    final List<T> copy = new ArrayList<>(items);
    copy.add(cb);
    items = Collections.unmodifiableList(copy);
  }

  /**
   * Removes only the first matching entry.
   */
  public void remove(T cb) {
    final List<T> copy = new ArrayList<>(items);
    copy.remove(cb);
    items = Collections.unmodifiableList(copy);
  }

  protected void dispatch(Action<T> action) {
    action = (Action<T>) ZeusTransformUtils.wrapperContextForParams(action, CallbackList.Action.class, "jaldalix.plugin.screenrecord");
    // Read the field once so the loop sees a single snapshot.
    final List<T> snapshot = items;
    for (T cb : snapshot) {
      action.action(cb);
    }
  }
}
