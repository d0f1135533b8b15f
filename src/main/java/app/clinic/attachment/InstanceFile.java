/*
 * One dicom_instance row as read for grouping a study into series.
 */
package app.clinic.attachment;

record InstanceFile(long id, String series, Integer seriesNumber, String description, String modality,
                    Integer number, Double position, int frames) {
}
