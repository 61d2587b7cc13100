/*
 * Main-thread callback for the transformation event, invoked once per bound listener.
 */
package ly.img.android.events;

public interface $EventCall_EditorShowState_TRANSFORMATION {
    interface MainThread<T> {
        void $callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD(T object);
    }
}
