/*
 * Converts a parsed glTF document into an OtsMesh by walking the chosen scene's node tree
 * depth-first, baking each node's accumulated transform into vertex positions and adding one mesh
 * primitive for each indexed triangle-list glTF primitive that has positions. build creates a
 * single-use builder whose mesh, texture cache and node-path set are shared by the whole
 * recursion: run picks the scene, processNode recurses through children, and processPrimitive
 * emits a textured primitive when the material has a base colour texture and the matching TEXCOORD
 * set exists, otherwise a coloured one. Textures are decoded with ImageIO into RGBA bytes and
 * added once per glTF texture index.
 */
package pribevo.ots.core.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import pribevo.ots.core.common.ColorRgb;
import pribevo.ots.core.mesh.ColouredPrimitive;
import pribevo.ots.core.mesh.MeshTexture;
import pribevo.ots.core.mesh.OtsMesh;
import pribevo.ots.core.mesh.TextureSampling;
import pribevo.ots.core.mesh.TextureWrapping;
import pribevo.ots.core.mesh.TexturedPrimitive;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GltfMeshBuilder {

	/**
	 * Numeric enum values as stored in glTF JSON, compared directly against primitive and sampler
	 * fields.
	 */
	private static final int MODE_TRIANGLES = 4;
	private static final int WRAP_REPEAT = 10497;
	private static final int FILTER_LINEAR = 9729;
	private static final int FILTER_LINEAR_MIPMAP_NEAREST = 9985;
	private static final int FILTER_LINEAR_MIPMAP_LINEAR = 9987;

	private final GltfDocument doc;
	private final OtsMesh mesh = new OtsMesh();
	/**
	 * Maps a glTF texture index to the index returned by mesh.addTexture, so a texture shared by
	 * several primitives is decoded and added only once.
	 */
	private final Map<Integer, Integer> textureCache = new HashMap<>();
	/**
	 * Holds the node indices on the current recursion path; a node reached from two different
	 * parents is allowed, but one reached from inside its own subtree is rejected.
	 */
	private final Set<Integer> nodePath = new HashSet<>();

	private GltfMeshBuilder(GltfDocument doc) {
		this.doc = doc;
	}

	/**
	 * Each call uses a fresh builder, so the cache, path set and mesh never carry over between
	 * documents.
	 */
	public static OtsMesh build(GltfDocument doc) throws GltfImportException {
		GltfMeshBuilder builder = new GltfMeshBuilder(doc);
		builder.run();
		return builder.mesh;
	}

	private void run() throws GltfImportException {
		JsonObject root = doc.root;
		if (!root.has("scenes") || root.getAsJsonArray("scenes").isEmpty()) {
			throw new GltfImportException("glTF file has no scenes.");
		}
		JsonArray scenes = root.getAsJsonArray("scenes");
		// An absent or out-of-range scene index falls back to scene 0; for example, scene 5 in a
		// file with two scenes uses scene 0.
		int sceneIndex = root.has("scene") ? root.get("scene").getAsInt() : 0;
		if (sceneIndex < 0 || sceneIndex >= scenes.size()) {
			sceneIndex = 0;
		}
		JsonObject scene = scenes.get(sceneIndex).getAsJsonObject();
		JsonArray nodeIndices = scene.has("nodes") ? scene.getAsJsonArray("nodes") : new JsonArray();

		// processNode copies the parent matrix before multiplying, so this single identity
		// instance stays unchanged across all root nodes.
		Matrix4f identity = new Matrix4f();
		for (JsonElement nodeIdx : nodeIndices) {
			processNode(nodeIdx.getAsInt(), identity);
		}
	}

	private void processNode(int nodeIndex, Matrix4f parentTransform) throws GltfImportException {
		JsonArray nodes = doc.root.getAsJsonArray("nodes");
		if (nodes == null || nodeIndex < 0 || nodeIndex >= nodes.size()) {
			throw new GltfImportException("Node index " + nodeIndex + " is out of range.");
		}
		// add returns false when the index is already on the path, which catches a cycle before
		// the recursion loops forever.
		if (!nodePath.add(nodeIndex)) {
			throw new GltfImportException("Node " + nodeIndex + " is its own ancestor (cyclic node hierarchy).");
		}
		try {
			JsonObject node = nodes.get(nodeIndex).getAsJsonObject();

			// The product is parent times local, so vertices take the local transform first and
			// then the parent's; the copy keeps the parent's matrix intact for sibling nodes.
			Matrix4f worldTransform = new Matrix4f(parentTransform).mul(readNodeLocalTransform(node));

			// Recurse into children first; each child's world transform builds on
			// this node's world transform.
			if (node.has("children")) {
				for (JsonElement child : node.getAsJsonArray("children")) {
					processNode(child.getAsInt(), worldTransform);
				}
			}

			// A node without a mesh contributes only through its children.
			if (!node.has("mesh")) {
				return;
			}
			JsonObject meshDef = doc.root.getAsJsonArray("meshes").get(node.get("mesh").getAsInt()).getAsJsonObject();
			for (JsonElement primEl : meshDef.getAsJsonArray("primitives")) {
				processPrimitive(primEl.getAsJsonObject(), worldTransform);
			}
		} finally {
			// Removing in finally keeps the path correct even when a descendant throws.
			nodePath.remove(nodeIndex);
		}
	}

	private static Matrix4f readNodeLocalTransform(JsonObject node) {
		// An explicit matrix wins over TRS fields; JOML's float-array set reads column-major, the
		// same order glTF stores matrices in.
		if (node.has("matrix")) {
			JsonArray m = node.getAsJsonArray("matrix");
			float[] vals = new float[16];
			for (int i = 0; i < 16; i++) {
				vals[i] = m.get(i).getAsFloat();
			}
			return new Matrix4f().set(vals);
		}
		Vector3f translation = readVec3(node, "translation", 0, 0, 0);
		Quaternionf rotation = readQuat(node);
		Vector3f scale = readVec3(node, "scale", 1, 1, 1);
		// translationRotateScale builds T * R * S, so scale applies first, then rotation, then
		// translation.
		return new Matrix4f().translationRotateScale(translation, rotation, scale);
	}

	private static Vector3f readVec3(JsonObject node, String key, float dx, float dy, float dz) {
		if (!node.has(key)) {
			return new Vector3f(dx, dy, dz);
		}
		JsonArray a = node.getAsJsonArray(key);
		return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
	}

	private static Quaternionf readQuat(JsonObject node) {
		if (!node.has("rotation")) {
			return new Quaternionf();
		}
		JsonArray a = node.getAsJsonArray("rotation");
		// glTF stores rotation as x, y, z, w, which matches this constructor's argument order.
		return new Quaternionf(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat());
	}

	private void processPrimitive(JsonObject primitive, Matrix4f worldTransform) throws GltfImportException {
		// A missing mode means triangles; any other mode value is skipped without an error.
		int mode = primitive.has("mode") ? primitive.get("mode").getAsInt() : MODE_TRIANGLES;
		if (mode != MODE_TRIANGLES) {
			return;
		}
		JsonObject attributes = primitive.getAsJsonObject("attributes");
		// Primitives without positions or without an index accessor are skipped as well.
		if (attributes == null || !attributes.has("POSITION") || !primitive.has("indices")) {
			return;
		}

		// glTF indices address the attribute accessors directly, so they are kept as read.
		int[] indices = GltfAccessors.readIndices(doc, primitive.get("indices").getAsInt());

		float[] rawPositions = GltfAccessors.readFloats(doc, attributes.get("POSITION").getAsInt(), 3);
		// Assumes three floats per vertex, as requested from readFloats.
		int vertexCount = rawPositions.length / 3;
		// Positions are stored already in world space, so the mesh carries no per-node transform.
		float[] positions = transformPositions(rawPositions, vertexCount, worldTransform);

		JsonObject material = resolveMaterial(primitive);
		// Defaults to opaque white, which is what a primitive without a material gets.
		float[] baseColorFactor = {1f, 1f, 1f, 1f};
		Integer colorTextureIndex = null;
		int colorTexCoordSet = 0;

		if (material != null && material.has("pbrMetallicRoughness")) {
			JsonObject pbr = material.getAsJsonObject("pbrMetallicRoughness");
			if (pbr.has("baseColorFactor")) {
				JsonArray bcf = pbr.getAsJsonArray("baseColorFactor");
				for (int i = 0; i < 4; i++) {
					baseColorFactor[i] = bcf.get(i).getAsFloat();
				}
			}
			if (pbr.has("baseColorTexture")) {
				JsonObject tex = pbr.getAsJsonObject("baseColorTexture");
				colorTextureIndex = tex.get("index").getAsInt();
				// texCoord selects the UV set by number; for example, texCoord 1 reads the
				// TEXCOORD_1 attribute.
				colorTexCoordSet = tex.has("texCoord") ? tex.get("texCoord").getAsInt() : 0;
			}
		}

		// When the texture names a UV set the primitive lacks, it falls through to a coloured
		// primitive using baseColorFactor.
		if (colorTextureIndex != null && attributes.has("TEXCOORD_" + colorTexCoordSet)) {
			float[] texcoords = GltfAccessors.readFloats(doc, attributes.get("TEXCOORD_" + colorTexCoordSet).getAsInt(), 2);
			int textureIndex = resolveTexture(colorTextureIndex);
			mesh.addTexturedPrimitive(new TexturedPrimitive(positions, texcoords, indices, textureIndex));
			return;
		}

		addColouredPrimitive(attributes, positions, indices, vertexCount, baseColorFactor);
	}

	private static float[] transformPositions(float[] rawPositions, int vertexCount, Matrix4f worldTransform) {
		// Writes into a new array, so the array returned by readFloats is left as read.
		float[] positions = new float[rawPositions.length];
		Vector3f scratch = new Vector3f();
		for (int i = 0; i < vertexCount; i++) {
			scratch.set(rawPositions[i * 3], rawPositions[i * 3 + 1], rawPositions[i * 3 + 2]);
			// transformPosition treats the vector as a point (w = 1), so the matrix's translation
			// is applied.
			worldTransform.transformPosition(scratch);
			positions[i * 3] = scratch.x;
			positions[i * 3 + 1] = scratch.y;
			positions[i * 3 + 2] = scratch.z;
		}
		return positions;
	}

	private JsonObject resolveMaterial(JsonObject primitive) {
		if (!primitive.has("material")) {
			return null;
		}
		return doc.root.getAsJsonArray("materials").get(primitive.get("material").getAsInt()).getAsJsonObject();
	}

	private void addColouredPrimitive(JsonObject attributes, float[] positions, int[] indices, int vertexCount,
			float[] baseColorFactor) throws GltfImportException {
		// Without COLOR_0 every vertex gets the base factor's RGB; alpha is dropped in both
		// branches.
		boolean isSolid = !attributes.has("COLOR_0");
		float[] colours = new float[vertexCount * 3];
		if (isSolid) {
			for (int i = 0; i < vertexCount; i++) {
				colours[i * 3] = baseColorFactor[0];
				colours[i * 3 + 1] = baseColorFactor[1];
				colours[i * 3 + 2] = baseColorFactor[2];
			}
		} else {
			int colorAccessorIndex = attributes.get("COLOR_0").getAsInt();
			// COLOR_0 may be VEC3 or VEC4, and the read stride follows it; with VEC4, vertex 2's
			// red is at rawColours[8] and its alpha is skipped.
			int components = "VEC4".equals(doc.accessor(colorAccessorIndex).get("type").getAsString()) ? 4 : 3;
			float[] rawColours = GltfAccessors.readFloats(doc, colorAccessorIndex, components);
			for (int i = 0; i < vertexCount; i++) {
				colours[i * 3] = rawColours[i * components];
				colours[i * 3 + 1] = rawColours[i * components + 1];
				colours[i * 3 + 2] = rawColours[i * components + 2];
			}
		}

		// The packed solid colour comes from the factor even when per-vertex colours are used.
		int solidColour = ColorRgb.packFloat01(baseColorFactor[0], baseColorFactor[1], baseColorFactor[2]);
		mesh.addColouredPrimitive(new ColouredPrimitive(positions, indices, colours, isSolid, solidColour));
	}

	private int resolveTexture(int gltfTextureIndex) throws GltfImportException {
		Integer cached = textureCache.get(gltfTextureIndex);
		if (cached != null) {
			return cached;
		}
		JsonObject textureDef = doc.root.getAsJsonArray("textures").get(gltfTextureIndex).getAsJsonObject();
		if (!textureDef.has("source")) {
			throw new GltfImportException("Texture " + gltfTextureIndex + " has no image source (KTX2-only textures are not supported).");
		}
		DecodedImage image = decodeImage(textureDef.get("source").getAsInt());

		// Without a sampler, filtering is nearest and both axes repeat.
		TextureSampling filterMin = TextureSampling.NEAREST;
		TextureSampling filterMag = TextureSampling.NEAREST;
		TextureWrapping wrapS = TextureWrapping.REPEAT;
		TextureWrapping wrapT = TextureWrapping.REPEAT;
		if (textureDef.has("sampler")) {
			JsonObject sampler = doc.root.getAsJsonArray("samplers").get(textureDef.get("sampler").getAsInt()).getAsJsonObject();
			if (sampler.has("minFilter")) {
				int minFilter = sampler.get("minFilter").getAsInt();
				// Every linear-based minification filter maps to LINEAR and the mipmap part is
				// dropped; any other value means NEAREST.
				filterMin = isLinearFilter(minFilter) ? TextureSampling.LINEAR : TextureSampling.NEAREST;
			}
			if (sampler.has("magFilter")) {
				filterMag = sampler.get("magFilter").getAsInt() == FILTER_LINEAR ? TextureSampling.LINEAR : TextureSampling.NEAREST;
			}
			// An absent wrap field counts as repeat; any value other than WRAP_REPEAT becomes
			// CLAMP.
			wrapS = mapWrap(sampler.has("wrapS") ? sampler.get("wrapS").getAsInt() : WRAP_REPEAT);
			wrapT = mapWrap(sampler.has("wrapT") ? sampler.get("wrapT").getAsInt() : WRAP_REPEAT);
		}

		MeshTexture texture = new MeshTexture(image.width(), image.height(), image.rgba(), filterMin, filterMag, wrapS, wrapT);
		int textureIndex = mesh.addTexture(texture);
		// The entry is cached only after decoding succeeds, since every failure above throws
		// first.
		textureCache.put(gltfTextureIndex, textureIndex);
		return textureIndex;
	}

	private static boolean isLinearFilter(int minFilter) {
		return minFilter == FILTER_LINEAR
			|| minFilter == FILTER_LINEAR_MIPMAP_NEAREST
			|| minFilter == FILTER_LINEAR_MIPMAP_LINEAR;
	}

	private static TextureWrapping mapWrap(int wrap) {
		return wrap == WRAP_REPEAT ? TextureWrapping.REPEAT : TextureWrapping.CLAMP;
	}

	/**
	 * Pixels are row-major, four bytes each in R, G, B, A order.
	 */
	private record DecodedImage(int width, int height, byte[] rgba) {
	}

	private DecodedImage decodeImage(int imageIndex) throws GltfImportException {
		JsonObject imageDef = doc.root.getAsJsonArray("images").get(imageIndex).getAsJsonObject();
		byte[] fileBytes;
		// A uri goes through decodeDataUri, while a bufferView reads bytes embedded in the
		// document's buffers.
		if (imageDef.has("uri")) {
			fileBytes = GltfDocument.decodeDataUri(imageDef.get("uri").getAsString(), "image " + imageIndex);
		} else if (imageDef.has("bufferView")) {
			fileBytes = doc.bufferViewBytes(imageDef.get("bufferView").getAsInt());
		} else {
			throw new GltfImportException("Image " + imageIndex + " has no data.");
		}

		// A missing mimeType is treated as empty, so it passes the KTX/Basis check and is left to
		// ImageIO.
		String mimeType = imageDef.has("mimeType") ? imageDef.get("mimeType").getAsString() : "";
		if (mimeType.contains("ktx") || mimeType.contains("basis")) {
			throw new GltfImportException("KTX2/Basis Universal textures are not supported.");
		}

		BufferedImage decoded;
		try {
			// ImageIO.read returns null rather than throwing when no reader recognises the bytes,
			// hence the separate null check below.
			decoded = ImageIO.read(new ByteArrayInputStream(fileBytes));
		} catch (IOException e) {
			throw new GltfImportException("Could not decode image " + imageIndex + ": " + e.getMessage());
		}
		if (decoded == null) {
			throw new GltfImportException("Could not decode image " + imageIndex + " (unsupported format).");
		}

		int width = decoded.getWidth();
		int height = decoded.getHeight();
		byte[] rgba = new byte[width * height * 4];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// getRGB returns packed ARGB in the default sRGB model whatever the image type;
				// 0x80FF0000 becomes bytes FF, 00, 00, 80.
				int argb = decoded.getRGB(x, y);
				// Row-major offset: x 2, y 1 in a 4-pixel-wide image gives (1 * 4 + 2) * 4 = 24.
				int idx = (y * width + x) * 4;
				rgba[idx] = (byte) ((argb >> 16) & 0xFF);
				rgba[idx + 1] = (byte) ((argb >> 8) & 0xFF);
				rgba[idx + 2] = (byte) (argb & 0xFF);
				rgba[idx + 3] = (byte) ((argb >> 24) & 0xFF);
			}
		}
		return new DecodedImage(width, height, rgba);
	}
}
