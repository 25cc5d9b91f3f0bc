package pribevo.ots.client.gizmo;

import org.joml.Vector3f;

/** Ray in either world space or gizmo-local (scale-normalized) space; usage is determined by context. */
public record GizmoRay(Vector3f origin, Vector3f direction) {}
