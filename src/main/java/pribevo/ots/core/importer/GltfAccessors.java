/*
 * Decodes glTF accessors from a GltfDocument into flat float or int arrays. Both readers follow
 * the same path: fetch the accessor JSON, reject sparse data, validate the count, return zeros
 * when there is no bufferView, then resolve the buffer view and buffer. They check bounds once,
 * then read each element at viewByteOffset + accessorByteOffset + i * stride in little-endian
 * order. readFloats converts each component through readComponentFloat, applying normalisation,
 * while readIndices only accepts unsigned types; everything is static and nothing is shared
 * between calls.
 */
package pribevo.ots.core.importer;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes glTF accessor data into dense float and integer arrays, handling all
 * component types, normalisation, buffer views, strides and byte offsets. Sparse
 * accessors are rejected.
 */
final class GltfAccessors {
    /**
     * glTF componentType codes; componentSizeFor maps them to widths of 1, 2 or 4 bytes.
     */
    private static final int COMPONENT_BYTE = 5120;
    private static final int COMPONENT_UNSIGNED_BYTE = 5121;
    private static final int COMPONENT_SHORT = 5122;
    private static final int COMPONENT_UNSIGNED_SHORT = 5123;
    private static final int COMPONENT_UNSIGNED_INT = 5125;
    private static final int COMPONENT_FLOAT = 5126;

    private GltfAccessors() {
    }

    /**
     * Reads an accessor as a flat array of {@code count * expectedComponents}
     * float values.
     *
     * @throws GltfImportException if the accessor is sparse or its component
     *         count does not match {@code expectedComponents}
     */
    static float[] readFloats(GltfDocument doc, int accessorIndex, int expectedComponents) throws GltfImportException {
        JsonObject accessor = doc.accessor(accessorIndex);
        rejectSparse(accessor, accessorIndex);

        int count = accessor.get("count").getAsInt();
        int componentType = accessor.get("componentType").getAsInt();
        // The type string fixes the components per element, so 10 VEC3 elements give an array of
        // 30 floats.
        int components = componentsForType(accessor.get("type").getAsString(), accessorIndex);
        if (components != expectedComponents) {
            throw new GltfImportException("Accessor " + accessorIndex + " has " + components
                    + " components but " + expectedComponents + " were expected.");
        }
        boolean normalized = accessor.has("normalized") && accessor.get("normalized").getAsBoolean();

        // The long product keeps the array size from wrapping: a count of 1,000,000,000 with VEC4
        // is 4e9, above Integer.MAX_VALUE, so it is rejected.
        if (count < 0 || (long) count * components > Integer.MAX_VALUE) {
            throw new GltfImportException("Accessor " + accessorIndex + " has invalid count " + count + ".");
        }
        float[] out = new float[count * components];
        // This early return also skips the bounds check, since no buffer bytes are touched.
        if (!accessor.has("bufferView")) {
            // An accessor without a bufferView reads as all zeros.
            return out;
        }
        int accessorByteOffset = accessor.has("byteOffset") ? accessor.get("byteOffset").getAsInt() : 0;
        int bufferViewIndex = accessor.get("bufferView").getAsInt();
        JsonObject view = doc.bufferView(bufferViewIndex);
        int bufferIndex = view.get("buffer").getAsInt();
        int viewByteOffset = view.has("byteOffset") ? view.get("byteOffset").getAsInt() : 0;
        int componentSize = componentSizeFor(componentType, accessorIndex);
        int elementSize = componentSize * components;
        // Without byteStride the elements are tightly packed, e.g. a float VEC3 has elementSize 12
        // and so stride 12.
        int stride = view.has("byteStride") ? view.get("byteStride").getAsInt() : elementSize;

        byte[] bufferData = doc.buffer(bufferIndex);
        // Bounds are validated before the loop so the absolute ByteBuffer reads below cannot run
        // past the buffer partway through filling the array.
        checkAccessorBounds(accessorIndex, count, viewByteOffset, accessorByteOffset, stride, elementSize,
                bufferData.length);
        ByteBuffer buffer = ByteBuffer.wrap(bufferData).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            // Example: view offset 100, accessor offset 8, stride 16 and i = 2 give 140; float
            // components then sit at 140, 144 and 148.
            int elementOffset = viewByteOffset + accessorByteOffset + i * stride;
            for (int c = 0; c < components; c++) {
                out[i * components + c] = readComponentFloat(buffer,
                        elementOffset + c * componentSize, componentType, normalized, accessorIndex);
            }
        }
        return out;
    }

    /**
     * Reads a scalar index accessor (unsigned byte/short/int) as a flat array of
     * {@code count} indices.
     *
     * @throws GltfImportException if the accessor is sparse or uses an
     *         unsupported component type
     */
    static int[] readIndices(GltfDocument doc, int accessorIndex) throws GltfImportException {
        JsonObject accessor = doc.accessor(accessorIndex);
        rejectSparse(accessor, accessorIndex);

        int count = accessor.get("count").getAsInt();
        int componentType = accessor.get("componentType").getAsInt();
        int componentSize = componentSizeFor(componentType, accessorIndex);

        // No overflow check is needed here because the array length is count itself, not a
        // product.
        if (count < 0) {
            throw new GltfImportException("Accessor " + accessorIndex + " has invalid count " + count + ".");
        }
        int[] out = new int[count];
        if (!accessor.has("bufferView")) {
            // As in readFloats, an accessor without a bufferView yields all-zero indices.
            return out;
        }
        int accessorByteOffset = accessor.has("byteOffset") ? accessor.get("byteOffset").getAsInt() : 0;
        int bufferViewIndex = accessor.get("bufferView").getAsInt();
        JsonObject view = doc.bufferView(bufferViewIndex);
        int bufferIndex = view.get("buffer").getAsInt();
        int viewByteOffset = view.has("byteOffset") ? view.get("byteOffset").getAsInt() : 0;
        // Indices are scalars, so the packed stride is a single component.
        int stride = view.has("byteStride") ? view.get("byteStride").getAsInt() : componentSize;

        byte[] bufferData = doc.buffer(bufferIndex);
        checkAccessorBounds(accessorIndex, count, viewByteOffset, accessorByteOffset, stride, componentSize,
                bufferData.length);
        ByteBuffer buffer = ByteBuffer.wrap(bufferData).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            int offset = viewByteOffset + accessorByteOffset + i * stride;
            // BYTE, SHORT and FLOAT pass componentSizeFor but throw here, and only once the first
            // element is read, so such an accessor with count 0 returns an empty array without
            // error.
            out[i] = switch (componentType) {
                case COMPONENT_UNSIGNED_BYTE -> buffer.get(offset) & 0xFF;
                case COMPONENT_UNSIGNED_SHORT -> buffer.getShort(offset) & 0xFFFF;
                case COMPONENT_UNSIGNED_INT -> buffer.getInt(offset);
                default -> throw new GltfImportException("Index accessor " + accessorIndex
                        + " has unsupported component type " + componentType + ".");
            };
        }
        return out;
    }

    /**
     * Reads one component at an absolute offset; the normalized flag changes only the integer
     * cases, never FLOAT.
     */
    private static float readComponentFloat(ByteBuffer buffer, int offset, int componentType,
                                            boolean normalized, int accessorIndex) throws GltfImportException {
        return switch (componentType) {
            case COMPONENT_FLOAT -> buffer.getFloat(offset);
            case COMPONENT_UNSIGNED_BYTE -> {
                int v = buffer.get(offset) & 0xFF;
                // Normalised unsigned bytes map 0..255 onto 0..1, e.g. 128 becomes about 0.502.
                yield normalized ? v / 255.0f : v;
            }
            case COMPONENT_BYTE -> {
                byte v = buffer.get(offset);
                // Dividing by 127 maps -128 to about -1.0079, so the max clamps it to -1.0, while
                // 127 gives exactly 1.0; short values are handled the same way with 32767.
                yield normalized ? Math.max(v / 127.0f, -1.0f) : v;
            }
            case COMPONENT_UNSIGNED_SHORT -> {
                int v = buffer.getShort(offset) & 0xFFFF;
                yield normalized ? v / 65535.0f : v;
            }
            case COMPONENT_SHORT -> {
                short v = buffer.getShort(offset);
                yield normalized ? Math.max(v / 32767.0f, -1.0f) : v;
            }
            // Masking into a long makes 0xFFFFFFFF read as 4294967295 rather than -1; normalized
            // has no effect for this type.
            case COMPONENT_UNSIGNED_INT -> (float) (buffer.getInt(offset) & 0xFFFFFFFFL);
            default -> throw new GltfImportException("Accessor " + accessorIndex
                    + " has unsupported component type " + componentType + ".");
        };
    }

    private static void checkAccessorBounds(int accessorIndex, int count, int viewByteOffset, int accessorByteOffset,
                                            int stride, int elementSize, int bufferLength) throws GltfImportException {
        // A stride smaller than the element size would make elements overlap; this also rules out
        // zero and negative strides.
        if (viewByteOffset < 0 || accessorByteOffset < 0 || stride < elementSize) {
            throw new GltfImportException("Accessor " + accessorIndex + " has an invalid offset or stride.");
        }
        // With no elements nothing is read, so an empty accessor passes whatever its offsets.
        if (count > 0) {
            // The end is the last element's start plus its size, in long arithmetic to avoid
            // overflow: offsets 0, count 3, stride 16 and elementSize 12 give 32 + 12 = 44, which
            // must not exceed the buffer length.
            long end = (long) viewByteOffset + accessorByteOffset + (long) (count - 1) * stride + elementSize;
            if (end > bufferLength) {
                throw new GltfImportException("Accessor " + accessorIndex + " exceeds the bounds of its buffer.");
            }
        }
    }

    private static void rejectSparse(JsonObject accessor, int accessorIndex) throws GltfImportException {
        // Both readers call this first, so sparse data is never misread as a plain dense accessor.
        if (accessor.has("sparse")) {
            throw new GltfImportException("Sparse accessor " + accessorIndex + " is not supported.");
        }
    }

    private static int componentsForType(String type, int accessorIndex) throws GltfImportException {
        return switch (type) {
            case "SCALAR" -> 1;
            case "VEC2" -> 2;
            case "VEC3" -> 3;
            case "VEC4" -> 4;
            // Matrix types report all their entries, so MAT2 counts 4, MAT3 counts 9 and MAT4
            // counts 16 components per element.
            case "MAT2" -> 4;
            case "MAT3" -> 9;
            case "MAT4" -> 16;
            default -> throw new GltfImportException("Accessor " + accessorIndex
                    + " has unknown type '" + type + "'.");
        };
    }

    private static int componentSizeFor(int componentType, int accessorIndex) throws GltfImportException {
        return switch (componentType) {
            case COMPONENT_BYTE, COMPONENT_UNSIGNED_BYTE -> 1;
            case COMPONENT_SHORT, COMPONENT_UNSIGNED_SHORT -> 2;
            case COMPONENT_UNSIGNED_INT, COMPONENT_FLOAT -> 4;
            default -> throw new GltfImportException("Accessor " + accessorIndex
                    + " has unsupported component type " + componentType + ".");
        };
    }
}
