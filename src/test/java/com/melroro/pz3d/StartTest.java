package com.melroro.pz3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import zombie.Lua.LuaManager;

class StartTest {
    @Test
    void clientStartThroughTheEntryExposesPz3d() throws Exception {
        HostFixture.client("start");
        assertNotNull(LuaManager.env.rawget("PZ3D"));
        assertNull(LuaManager.env.rawget("Main"));
        assertEquals(false, HostFixture.pz3d("active"));
    }
}
