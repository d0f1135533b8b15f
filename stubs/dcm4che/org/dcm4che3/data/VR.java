/*
 * A small stand-in written for this project, not the dcm4che library: only the
 * value representation that app.clinic.attachment.Dicom names.
 */
package org.dcm4che3.data;

/** Value representations; only the one the clinic writes is listed. */
public enum VR {
    /** Unsigned short: 16-bit binary values. */
    US
}
