// Inert stand-in for the Vulkan renderer backend's device.Device (no GPU here; see README).
package dev.refine.vulkan.device;

public class Device {
    public String deviceName;

    public boolean isDiscrete() { return false; }
    public boolean isDrawIndirectSupported() { return false; }
    public boolean isDrawIndirectFirstInstanceSupported() { return false; }
}
