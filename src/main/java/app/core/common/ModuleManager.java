/*
 * A single mutable id; setCurrentModule overwrites it with no check.
 */
package app.core.common;

/**
 * Which forum module the screens show.
 */
public class ModuleManager {
    public long currentModuleId;

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }
}
