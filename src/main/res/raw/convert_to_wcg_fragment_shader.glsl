precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D y_texture;
uniform sampler2D u_texture;
uniform sampler2D v_texture;

// limited-range YUV to RGB, BT.709 when BT709 is defined, else BT.601
#ifdef BT709
const mat3 YUV_TO_RGB = mat3(1.164, 1.164, 1.164, 0.0, -0.213, 2.112, 1.793, -0.533, 0.0);
#else
const mat3 YUV_TO_RGB = mat3(1.164, 1.164, 1.164, 0.0, -0.392, 2.017, 1.596, -0.813, 0.0);
#endif

// sRGB primaries to Display P3 primaries, in linear light
const mat3 SRGB_TO_P3 = mat3(
    0.8225, 0.0332, 0.0171,
    0.1774, 0.9669, 0.0724,
    0.0000, 0.0000, 0.9108);

vec3 toLinear(vec3 c) {
    return mix(c / 12.92, pow((c + 0.055) / 1.055, vec3(2.4)), step(vec3(0.04045), c));
}

vec3 toGamma(vec3 c) {
    return mix(c * 12.92, 1.055 * pow(c, vec3(1.0 / 2.4)) - 0.055, step(vec3(0.0031308), c));
}

void main() {
    vec3 yuv = vec3(texture2D(y_texture, textureCoordinate).r - 0.0625,
                    texture2D(u_texture, textureCoordinate).r - 0.5,
                    texture2D(v_texture, textureCoordinate).r - 0.5);
    vec3 rgb = clamp(YUV_TO_RGB * yuv, 0.0, 1.0);
    gl_FragColor = vec4(clamp(toGamma(SRGB_TO_P3 * toLinear(rgb)), 0.0, 1.0), 1.0);
}
