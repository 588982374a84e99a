// Stand-in for the host's class (no game logic): holds plain state for the mod.
package zombie.iso;

public class IsoWorld {
    public static IsoWorld instance = new IsoWorld();
    public IsoCell currentCell;
    public final IsoMetaGrid metaGrid = new IsoMetaGrid();
    public double worldAgeDays;
    public boolean hydroPowerOn = true;

    public IsoCell getCell() { return currentCell; }
    public IsoMetaGrid getMetaGrid() { return metaGrid; }
    public double getWorldAgeDays() { return worldAgeDays; }
    public boolean isHydroPowerOn() { return hydroPowerOn; }

    /// Frame steps the host loop calls (hook points; no game logic).
    public void updateInternal() { updateWorld(); updateBuildings(); updateDBs(); }
    public void updateWorld() {}
    public void updateBuildings() {}
    public void updateDBs() {}
    /** The iso draw in the game's order: chunk preparation, cutaways, both tile passes, weather particles. */
    public void render() {
        var cell = zombie.iso.fboRenderChunk.FBORenderCell.instance;
        var cutaways = zombie.iso.fboRenderChunk.FBORenderCutaways.getInstance();
        cell.callBeforeWorldRender();
        cell.prepareChunksForUpdating();
        cell.updateChunkLighting();
        cell.hasAnyDirtyChunkTextures();
        cutaways.checkExteriorWalls();
        cutaways.checkSlopedSurfaces();
        cutaways.doCutawayVisitSquares();
        cutaways.checkOccludedRooms();
        cell.performRenderTiles();
        currentCell.performRenderTiles();
        zombie.iso.weather.fx.WeatherParticleDrawer.instance.render();
    }
}
