/*
 * Spring MVC controller for the /message page. A GET builds a Message from the common config and
 * renders the "message_list" view. Every model this controller builds also carries the features
 * config under "features", so the view can read feature flags.
 */
package info.jalralor.bankservice.web.controllers;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.config.FeaturesConfig;
import info.jalralor.bankservice.services.Message;
import info.jalralor.bankservice.web.alarms.AlarmsFileManager;
import info.jalralor.bankservice.web.config.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/message")
public class MessageController {

    private CommonConfig config;
    private FeaturesConfig features;
    private ConfigManager configManager;
    private AlarmsFileManager alarmsManager;

    /**
     * Spring supplies all four dependencies through this constructor when it creates the
     * controller.
     */
    @Autowired
    public MessageController(CommonConfig config, FeaturesConfig features,
                             ConfigManager configManager, AlarmsFileManager alarmsManager) {
        this.config = config;
        this.features = features;
        this.configManager = configManager;
        this.alarmsManager = alarmsManager;
    }

    @RequestMapping(method = RequestMethod.GET)
    private String showMessages(Model model) {
        // The Message result is put in the model under "message" for the view to read.
        model.addAttribute("message", new Message().get(this.config));
        return "message_list";
    }

    /**
     * Runs before each handler of this controller, so "features" is in every model it returns.
     */
    @ModelAttribute("features")
    private FeaturesConfig setupFeaturesConfig() {
        return this.features;
    }

}
