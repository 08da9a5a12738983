/* Stand-in for the game's class (Minecraft is served by no registry): only the members the mod calls. */
package com.mojang.blaze3d.systems;

public class TimerQuery {
    protected long[] results = new long[3];
    protected int currentRotationIndex;
    public Status status = Status.NOT_RECORDING;

    public Status getStatus() { return status; }

    public enum Status { RECORDING, WAITING_FOR_RESULT, NOT_RECORDING }
}
