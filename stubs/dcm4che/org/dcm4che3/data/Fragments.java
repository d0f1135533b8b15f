/*
 * A small stand-in written for this project, not the dcm4che library: only what
 * app.clinic.attachment.Dicom uses.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Encapsulated (compressed) pixel data as its items, in file order: index 0 is
 * the Basic Offset Table (an empty array when the file leaves it empty), then
 * one {@code byte[]} per fragment.
 */
public class Fragments extends ArrayList<Object> {
}
