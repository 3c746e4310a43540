/*
 * A FusionSectionScreen that supplies only the title and description text for the secure notes
 * section.
 */
package com.valnonix.manager;

public class SecureNotes extends FusionSectionScreen {

    @Override
    protected String screenTitle() {
        return "Secure Notes";
    }

    @Override
    protected String screenDescription() {
        return "A private space for your important notes.";
    }
}
