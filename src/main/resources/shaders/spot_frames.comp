#version 460 core
// Light records are four vec4 per light (see LightRecords); after them sits one vec4 per light,
// the spot frame: the unit cone direction and 1 / (cos inner - cos outer). Radial lights get zero.
layout(local_size_x = 64) in;
layout(std430, binding = 0) buffer LightRecordData { vec4 records[]; };
uniform int lightCount;

void main() {
    uint light = gl_GlobalInvocationID.x;
    if (light >= uint(lightCount)) return;
    vec4 cone = records[light * 4u + 2u];
    vec4 profile = records[light * 4u + 3u];
    vec4 frame = vec4(0.0);
    if (cone.w >= -1.0 && dot(cone.xyz, cone.xyz) > 0.0)
        frame = vec4(normalize(cone.xyz), 1.0 / max(profile.x - cone.w, 1e-4));
    records[uint(lightCount) * 4u + light] = frame;
}
