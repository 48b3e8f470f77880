// Stand-in for Minecraft 1.20.1's net.minecraft.client.tutorial.TutorialSteps (host program; see README).
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    /**
     * Vanilla has more steps.
     */
    MOVEMENT, NONE
}
