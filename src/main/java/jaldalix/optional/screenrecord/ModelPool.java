/*
 * Keeps a fixed-size ring of reusable objects. recycle writes at writeIndex and obtain reads at
 * readIndex, with both indices wrapping over the slots array. When the ring is empty, obtain falls
 * back to the factory if one is set and creation is allowed; when it is full, recycle drops the
 * object. store and release take the AtomicBoolean spin lock, while obtain and size read the
 * indices without it.
 */
package jaldalix.optional.screenrecord;

import com.volcengine.zeus.transform.ZeusTransformUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 简单的基于索引的单线程池，使用时不要跨线程使用
 * 1、默认上限20个，并且不可更改
 */
public class ModelPool<M> {
  private static final String TAG = "ModelPool";
  private static final int DEFAULT_CAPACITY = 20;

  // 用一个空格来间隔两个指针，所以数组长度比容量大1
  private final Slot<M>[] slots;
  // 下一次读取的位置
  private int readIndex = 0;
  // 下一次存入的位置
  private int writeIndex = 0;
  private Factory<M> factory;

  private final AtomicBoolean lock = new AtomicBoolean(false);

  public ModelPool() {
    this(DEFAULT_CAPACITY);
  }

  /**
   * 总的大小在实例化时指定，无法更改
   *
   * @param capacity
   */
  public ModelPool(int capacity) {
    // One spare slot lets a full ring be told apart from an empty one: capacity 20 gives 21 slots,
    // and the ring is full at 20 stored items.
    slots = new Slot[capacity + 1];
    // 先初始化一下，释放的时候会把引用置空
    for (int i = 0; i < slots.length; i++) {
      slots[i] = new Slot<M>();
    }
  }

  public void setFactory(Factory<M> factory) {
    this.factory = (Factory<M>) ZeusTransformUtils.wrapperContextForParams(factory, Factory.class, "jaldalix.plugin.screenrecord");
  }

  /**
   * 没有时会用工厂新建实例，未设置工厂时返回null
   *
   * @return
   */
  public M obtain() {
    return obtain(true);
  }

  /**
   * 池为空时，不允许创建或未设置工厂则返回null
   *
   * @return
   */
  public M obtain(boolean canCreate) {
    return obtainInternal(canCreate);
  }

  public void recycle(M model) {
    if (model == null) {
      return;
    }

    store(model);
  }

  /**
   * 可以新建
   *
   * @param create
   * @return
   */
  private M obtainInternal(boolean create) {
    // The slot's value is not cleared after reading; the same slot is overwritten by a later
    // store.
    if (!isEmpty()) {
      M first = slots[readIndex].value;
      readIndex++;
      if (readIndex >= slots.length) {
        readIndex = 0;
      }
      return first;
    }

    // 没有，并且不能创建，或者无法创建，返回空
    if (!create || factory == null) {
      return null;
    }
    return factory.create();
  }

  private void store(M model) {
    // When full, the model is simply dropped and is not kept by the pool.
    if (isFull()) {
      // 装不下了，直接返回
      return;
    }
    // Spins until this thread flips the flag from false to true; the flag is set back to false
    // after the write.
    while (!this.lock.compareAndSet(false, true)) {
    }
    slots[writeIndex].value = model;
    writeIndex++;
    if (writeIndex >= slots.length) {
      writeIndex = 0;
    }
    this.lock.set(false);
  }

  /**
   * Clears every slot reference and resets both indices, so the pool ends up empty but reusable.
   */
  public void release() {
    while (!this.lock.compareAndSet(false, true)) {
    }
    for (Slot<M> slot : slots) {
      slot.value = null;
    }
    readIndex = 0;
    writeIndex = 0;
    this.lock.set(false);
  }

  public int size() {
    // After wrapping, for example readIndex 18 and writeIndex 3 with 21 slots, the size is 21 - 18
    // + 3 = 6.
    if (writeIndex >= readIndex) {
      return writeIndex - readIndex;
    } else {
      return slots.length - readIndex + writeIndex;
    }
  }

  public boolean isFull() {
    return size() >= (slots.length - 1);
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public static class Slot<M> {
    M value;

    Slot() {}
  }

  public interface Factory<M> {
    M create();
  }
}
