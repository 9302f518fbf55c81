package fr.velvefen.captransf.classfile;

/** A component other than the eleven standard ones, kept as read. */
class ComponentEntry {
    CodeBuffer component;
    int tag;
    String filename;

    ComponentEntry(CodeBuffer component, int tag, String filename) {
        this.component = component;
        this.tag = tag;
        this.filename = filename;
    }
}
