/*
 * Base of the generated event accessors; it keeps bound listener objects once each, in insertion
 * order. StateHandler binds it to itself and to its set of fired events, then calls callEvent.
 * callEvent finds a public method on the accessor by a name built from the event and invokes it
 * once per listener.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class $EventSet {
    private final Set<Object> objects = new LinkedHashSet<>();
    private StateHandler stateHandler;
    // The events fired so far on the state handler, so that add can replay them.
    protected Set<String> initStates;

    /**
     * Must run before getStateModel, which otherwise has no handler to ask.
     */
    void bind(StateHandler stateHandler, Set<String> initStates) {
        this.stateHandler = stateHandler;
        this.initStates = initStates;
    }

    public synchronized void add(Object object) {
        objects.add(object);
    }

    public synchronized void remove(Object object) {
        objects.remove(object);
    }

    public <T extends StateObservable> T getStateModel(Class<T> type) {
        return stateHandler.getStateModel(type);
    }

    public abstract String[] getSyncronEventNames();

    public abstract String[] getMainThreadEventNames();

    public void callEvent(String event, boolean mainThread) {
        // For "EditorShowState.TRANSFORMATION" on the main thread this gives
        // "$callEvent_EditorShowState_TRANSFORMATION_MAIN_TREAD".
        String name = "$callEvent_" + event.replace('.', '_') + (mainThread ? "_MAIN_TREAD" : "");
        Object[] targets;
        synchronized (this) {
            // The snapshot lets listeners be added or removed while the event runs.
            targets = objects.toArray();
        }
        try {
            for (Method method : getClass().getMethods()) {
                if (method.getName().equals(name)) {
                    for (Object object : targets) {
                        method.invoke(this, object);
                    }
                    // Only the first method with that name is used; with none, the event is
                    // ignored.
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside a listener arrives wrapped in InvocationTargetException
            // and leaves as a RuntimeException, so the remaining listeners are skipped.
            throw new RuntimeException(e);
        }
    }
}
