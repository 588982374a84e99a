/*
 * Builds a bracketed credit block from model cards and writes it into a Workshop project's
 * workshop.txt as description= lines. update gathers cards from each mod's assets folder, text
 * sorts and deduplicates authors and model lines, and merge strips any earlier block before
 * appending the new one. The file is rewritten only when its contents change.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Writes model credits into a Workshop project's description. */
final class CardCredits{
    static final String START="[pz3d model credits]",END="[/pz3d model credits]";

    private CardCredits(){}

    /** Build the credit block listing every author once and every model once. */
    static String text(List<ModelCard>cards){
        // An empty card list yields an empty string, and merge then leaves no block at all.
        if(cards.isEmpty())return"";
        // TreeSets sort the lines and drop exact duplicates, so cards sharing an author and url
        // give one author entry.
        var authors=new TreeSet<String>();
        var models=new TreeSet<String>();
        for(var card:cards){
            var credit=creditLine(card);
            authors.add(credit);
            models.add(sanitize(card.name())+" - "+credit);
        }
        return START+"\nModels by "+String.join(", ",authors)+".\n"+String.join("\n",models)+"\n"+"Models marked as reusable may be included in other pz3d packs with attribution; this does not grant permission to modify their geometry or use them outside pz3d, unless separately permitted by the author.\n"+END;
    }

    private static String creditLine(ModelCard card){
        return sanitize(card.author())+(card.url().isEmpty()?"":" - "+sanitize(card.url()));
    }

    /**
     * Control characters become spaces and brackets become parentheses, so no card text can split
     * a line or contain either marker.
     */
    private static String sanitize(String value){return value.replaceAll("[\\p{Cntrl}]"," ").replace('[','(').replace(']',')');}

    /** Replace the credit block in workshop.txt contents, keeping every other line. */
    static String merge(String current,String credits)throws IOException{
        var lines=new ArrayList<String>();
        boolean managed=false;
        boolean sawManaged=false;
        // A limit of -1 keeps trailing empty strings; blank lines outside the block survive except
        // the trailing ones trimmed below.
        for(String line:current.split("\\R",-1)){
            // Markers match ignoring case; a second start marker, nested or after a closed block,
            // aborts without any change.
            if(line.equalsIgnoreCase("description="+START)){
                if(managed||sawManaged)throw new IOException("Workshop has duplicate pz3d credit blocks; existing description preserved");
                managed=true;
                sawManaged=true;
            }else if(line.equalsIgnoreCase("description="+END)){
                if(!managed)throw new IOException("Workshop credit block is incomplete; existing description preserved");
                managed=false;
            }else if(managed){
                // Inside the block every line must be a description line, and anything else
                // aborts.
                if(!line.startsWith("description="))throw new IOException("Workshop credit block is incomplete; existing description preserved");
            }else {
                lines.add(line);
            }
        }
        if(managed)throw new IOException("Workshop credit block is incomplete; existing description preserved");
        while(!lines.isEmpty()&&lines.getLast().isEmpty())lines.removeLast();
        // The new block goes at the end after trailing blank lines are dropped, each line prefixed
        // with description=, and the result ends with one newline.
        if(!credits.isEmpty())for(String line:credits.split("\n"))lines.add("description="+line);
        return String.join("\n",lines)+"\n";
    }

    /** Collect model cards from every mod in the project and rewrite the credit block in workshop.txt. */
    static String update(CardWorkspace.Project project)throws IOException{
        var cards=new ArrayList<ModelCard>();
        var modsDir=CardFiles.within(project.project(),"Contents/mods");
        try(var mods=Files.list(modsDir)){
            // Taking at most 513 entries is enough to detect more than 512 without listing the
            // whole directory.
            var children=mods.limit(513L).toList();
            if(children.size()>512)throw new IOException("Workshop project contains too many mods");
            for(Path packageDir:children){
            if(!Files.isDirectory(packageDir))continue;
            String relative=project.project().relativize(packageDir.resolve("common/media/pz3d/assets")).toString();
            cards.addAll(ModelCards.readPack(CardFiles.within(project.project(),relative)));
        }
        }
        String credits=text(cards);
        Path file=CardFiles.within(project.project(),"workshop.txt");
        if(!Files.isRegularFile(file))throw new IOException("workshop.txt is missing; open this project in the native Workshop uploader");
        String revision=CardFiles.digest(file);String current=CardFiles.read(file);String updated=merge(current,credits);
        if(!current.equals(updated))CardFiles.replace(file,revision,updated);
        return credits;
    }
}
