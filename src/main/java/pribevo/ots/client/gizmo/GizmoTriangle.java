package pribevo.ots.client.gizmo;

import org.joml.Vector3f;

/** One triangle of a CPU-tessellated gizmo mesh, in gizmo-local space. */
public record GizmoTriangle(Vector3f a, Vector3f b, Vector3f c) {}
