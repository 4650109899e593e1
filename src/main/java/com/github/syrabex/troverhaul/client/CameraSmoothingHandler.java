/*
 * Client-only camera-angle easing applied while the view belongs to an entity other than the
 * player. It remembers the last camera entity to detect a switch, restarts a progress value at 0
 * when switching to a non-player entity, and raises it by 0.1 per angle computation until it
 * reaches 1, easing in from a yaw 10 degrees lower and a pitch 5 degrees higher. resetTransition
 * marks the effect finished.
 */
package com.github.syrabex.troverhaul.client;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * 相机平滑处理器
 * 在切换相机目标时添加平滑过渡效果
 */
@OnlyIn(Dist.CLIENT)
public class CameraSmoothingHandler {
    private static Entity previousCameraEntity = null;
    private static float transitionProgress = 0.0f;
    private static final float TRANSITION_SPEED = 0.1f; // 过渡速度，值越大切换越快

    @SubscribeEvent
    public static void onCameraSetup(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        
        if (mc.cameraEntity == null) {
            return;
        }

        // 检测相机目标是否切换
        if (previousCameraEntity != mc.cameraEntity) {
            // Progress is not reset when the previous entity is null, as right after
            // resetTransition.
            if (previousCameraEntity != null && mc.cameraEntity != mc.player) {
                // 切换到非玩家实体时重新开始过渡
                transitionProgress = 0.0f;
            }
            previousCameraEntity = mc.cameraEntity;
        }

        // 如果正在过渡中，应用平滑效果
        if (transitionProgress < 1.0f && mc.cameraEntity != mc.player) {
            // Example: the first frame after a switch gives progress 0.1, so yaw is offset by -9
            // degrees and pitch by +4.5; after about ten frames the offset is gone.
            transitionProgress = Math.min(1.0f, transitionProgress + TRANSITION_SPEED);
            
            // 在过渡期间添加轻微的视角偏移
            Camera camera = mc.gameRenderer.getMainCamera();
            if (camera != null) {
                // 轻微的偏航和俯仰偏移，随过渡进度回归
                float smoothedYaw = Mth.lerp(transitionProgress, 
                    camera.getYRot() - 10.0f, camera.getYRot());
                float smoothedPitch = Mth.lerp(transitionProgress, 
                    camera.getXRot() + 5.0f, camera.getXRot());
                
                // 应用平滑后的角度
                if (transitionProgress < 1.0f) {
                    event.setYaw(smoothedYaw);
                    event.setPitch(smoothedPitch);
                }
            }
        }
    }

    /**
     * 重置过渡状态
     */
    public static void resetTransition() {
        transitionProgress = 1.0f;
        previousCameraEntity = null;
    }
}
