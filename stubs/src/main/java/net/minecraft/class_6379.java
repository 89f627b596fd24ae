// Stand-in for Minecraft's Selectable: marks a GUI element that can be selected (focused).
package net.minecraft;

public interface class_6379 {
}
