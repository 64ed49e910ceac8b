/*
 * Stand-in for CameraX (no camera device exists here): a use case that a camera
 * is bound with.
 */
package androidx.camera.core;

public abstract class UseCase {}
