-- PZ3D distant-world debug panel.
-- PZ3D.distantWorldResearchUi() hands this text to the game's Lua in debug mode. Running it
-- (loadstring(text)()) opens the panel and returns it; a second run replaces the open one.
-- When PZ3D.distantWorldAvailable() is false it opens nothing and returns nil.
if not PZ3D or not PZ3D.distantWorldAvailable() then return nil end

-- The names DistantWorld.known accepts.
local modes = {
    "distant_off", "distant_geometry", "distant_cached_view", "distant_transition",
    "distant_forest_cards", "distant_forest_clusters", "distant_forest_canopy",
}

local previous = PZ3DDistantWorldPanel and PZ3DDistantWorldPanel.instance
if previous then previous:close() end

PZ3DDistantWorldPanel = ISCollapsableWindow:derive("PZ3DDistantWorldPanel")
local Panel = PZ3DDistantWorldPanel

function Panel:new(x, y)
    local o = ISCollapsableWindow.new(self, x, y, 240, 100)
    o.title = "PZ3D distant world"
    o.line = getTextManager():getFontHeight(UIFont.Small)
    o.last = ""
    o:setResizable(false)
    return o
end

function Panel:addButton(y, title, onClick, internal)
    local button = ISButton:new(10, y, self.width - 20, self.line + 6, title, self, onClick)
    button.internal = internal
    button:initialise()
    button:instantiate()
    self:addChild(button)
    return y + button.height + 4
end

function Panel:createChildren()
    ISCollapsableWindow.createChildren(self)
    self.top = self:titleBarHeight() + 6
    -- Room for three lines of text: mode, 3D, last result.
    local y = self.top + self.line * 3 + 8
    for _, name in ipairs(modes) do
        y = self:addButton(y, name, Panel.onMode, name)
    end
    y = self:addButton(y + 4, "Rebuild", Panel.onRebuild)
    y = self:addButton(y, "Close", Panel.close)
    self:setHeight(y + 6)
end

function Panel:onMode(button)
    self.last = button.internal .. ": " .. tostring(PZ3D.distantWorldMode(button.internal))
end

function Panel:onRebuild()
    self.last = "Rebuild: " .. tostring(PZ3D.distantWorldRebuild())
end

function Panel:prerender()
    ISCollapsableWindow.prerender(self)
    if self.isCollapsed then return end
    local state = PZ3D.distantWorldState()
    self:drawText("Mode: " .. tostring(state.mode), 10, self.top, 1, 1, 1, 1, UIFont.Small)
    self:drawText("3D enabled: " .. tostring(state.enabled3d), 10, self.top + self.line,
        1, 1, 1, 1, UIFont.Small)
    self:drawText(self.last, 10, self.top + self.line * 2, 0.8, 0.8, 0.8, 1, UIFont.Small)
end

function Panel:close()
    ISCollapsableWindow.close(self)
    self:setVisible(false)
    self:removeFromUIManager()
    if Panel.instance == self then Panel.instance = nil end
end

local panel = Panel:new(100, 100)
panel:initialise()
panel:addToUIManager()
Panel.instance = panel
return panel
