// Stand-in for the host platform: a wizard of steps.
package kd.bos.form.container;

import java.util.Map;

public class Wizard extends Container {
    public void setWizardCurrentStep(Map<String, Object> step) {
        state(getKey() + ".currentStep", step);
    }
}
