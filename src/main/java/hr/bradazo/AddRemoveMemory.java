package hr.bradazo;

/**
 * Implemented by screens that own a list of memories; adapters report additions, removals and
 * selections through it.
 */
public interface AddRemoveMemory {
    void addMemory(Memory memory);

    int removeMemory(Memory memory);

    void onMemorySelect(Memory memory);
}
