// Stand-in for the host platform: an application's metadata.
package kd.bos.metadata.devportal;

public class AppMetadata {
}
