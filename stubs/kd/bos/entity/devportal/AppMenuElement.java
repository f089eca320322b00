// Stand-in for the host platform: AppMenuElement.
package kd.bos.entity.devportal;

public class AppMenuElement {
}
